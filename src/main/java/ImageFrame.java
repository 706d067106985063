/*
 * Holds an image with its position, size and visibility. The full constructor narrows coordinates
 * to short and marks the frame visible.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrame
{
	public Image image;
	public short left, top;
	public short width, height;
	public boolean visible;

	public ImageFrame()
	{
	}
	
	public ImageFrame(Image image, int x, int y, int w, int h)
	{
		this.image = image;
		this.left = (short) x;
		this.top = (short) y;
		this.width = (short) w;
		this.height = (short) h;
		this.visible = true;
	}
}
