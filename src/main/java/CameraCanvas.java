/*
 * Runs a camera screen that previews the device camera inside a full-screen canvas, takes a
 * snapshot and hands it to a send form that passes the image to the chat or file transfer. open
 * either resumes a pending captured image or shows the camera menu, creates and starts the player
 * through startPlayer, and puts the canvas on top. onSelect is the single dispatcher: capture
 * grabs bytes with the options picked in the settings menu, the send commands pass through size
 * and warning checks, and the settings and back commands move between screens. capturedImage, the
 * player and settingsMenu persist across calls, so reset, closePlayer and stopPlayer each clear
 * only part of this state.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * A camera screen (capture and preview)
 */
public final class CameraCanvas extends FullCanvas implements CommandHandler
{
    /**
     * Filled by capture and kept after the send form is shown, so a later open goes straight back
     * to the send form; cleared by reset and after a forward.
     */
    public MediaFile capturedImage;
    public TextField nameField;
    public ChoiceGroup hideWarningChoice;

    public ItemList menuScreen;
    /**
     * The short argument 35 matches the capture case in onSelect, as 36 and 55 below match the
     * send and return cases.
     */
    public QueuedCommand captureCommand = new QueuedCommand("Capture", Command.OK, 1, (short)35);
    public QueuedCommand sendCommand = new QueuedCommand("Send", (short)36);
    public QueuedCommand backCommand = new QueuedCommand("Back", Command.BACK, 2, (short)55);
    public Page returnScreen;
    public Contact returnContact;
    public VideoControl videoControl;
    public Player player;
    public AppController controller;

    // settings screen variables
    public ItemList settingsMenu;


    public CameraCanvas(AppController controller)
    {
        this.controller = controller;
    }


    /**
     * Draws the controller's screen first, then a one-pixel black frame just outside the direct
     * video area, but only while no overlay is showing; any painting exception is swallowed so a
     * failed paint never escapes.
     */
    public final void paint(Graphics g)
    {
        try
        {
            controller.paint(g);
            if (videoControl != null && !controller.overlayVisible)
            {
                // draw bounding box around the video player
                g.setClip(ItemList.originX, ItemList.originY, ItemList.areaWidth, ItemList.areaHeight);
                g.setColor(0x000000);
                g.drawRect(videoControl.getDisplayX() - 1, videoControl.getDisplayY() - 1, videoControl.getDisplayWidth() + 1, videoControl.getDisplayHeight() + 1);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Convenience method to restore the current application to the state on the user entering the camera screen
     */
    private void showMenu()
    {
        // The menu is built once and reused until reset clears it, so commands are not added
        // twice.
        if (menuScreen == null)
        {
            // create menu screen
            menuScreen = new ItemList(returnScreen, "Camera", (short)37);
            menuScreen.removeCommand(QueuedCommand.selectCommand);
            menuScreen.removeCommand(QueuedCommand.backCommand);

            menuScreen.addCommand(captureCommand);
            menuScreen.addCommand(backCommand);
            menuScreen.addCommand(new QueuedCommand("Settings", (short)37));
            // Routing the menu's commands here lets onSelect handle capture, back and settings.
            menuScreen.handler = this;
        }
        MXit.nokiaPlatform = true;

        // return menu
        controller.show(menuScreen);
    }

    /**
     * Convenience method to construct the correct screen and start the media player
     */
    private boolean startPlayer()
    {
        try
        {
            // A player left alive by stopPlayer skips this whole setup and is only restarted
            // below; only closePlayer forces a rebuild.
            if (player == null)
            {
                // create player
                AppController.instance.showWithStatus("Opening", null);
                AppController.instance.repaint();

                // The image capture locator is tried first when enabled, and any failure quietly
                // falls back to the video locator.
                if (MXit.useImageCapture)
                {
                    // try the image capture locator
                    try { player = Manager.createPlayer("capture://image"); }
                    catch (Exception e) { }
                }
                if (player == null) player = Manager.createPlayer("capture://video");
                player.realize();

                videoControl = (VideoControl)player.getControl("VideoControl");
                // Direct video mode draws the preview onto this canvas, which is why paint frames
                // it with the video control's own coordinates.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                short displayWidth = 0, displayHeight = 0;
                short areaX = ItemList.originX, areaY = ItemList.originY, areaWidth = ItemList.areaWidth, areaHeight = ItemList.areaHeight;
                int defWidth = videoControl.getDisplayWidth(), defHeight = videoControl.getDisplayHeight();

                // get video capture encoding options
                String encodingOptions = MXit.getSystemProperty("video.snapshot.encodings");
                
                int[] resolutions = new int[] { 120, 160, 240, 320, 480, 640 };
                int targetSize = areaWidth, size = defWidth;
                // Picks the largest listed width not above the available area width, with height
                // at three quarters; for an area width of 176 this gives 160 x 120, and below 120
                // the control's default width is kept.
                for (int i = resolutions.length - 1; i >= 0; i--)
                {
                    // scaled resolutions
                    if (resolutions[i] <= targetSize)
                    {
                        size = resolutions[i];
                        break;
                    }
                }
                displayWidth = (short)size;
                displayHeight = (short)(size / 4 * 3);
                
                // scale the size of the display
                videoControl.setDisplaySize(displayWidth, displayHeight);

                // build settings menu
                buildSettings(encodingOptions, videoControl.getDisplayWidth(), videoControl.getDisplayHeight());

                // center the display component
                videoControl.setDisplayLocation(areaX + (areaWidth - displayWidth) / 2, areaY + (areaHeight - displayHeight) / 2);

                AppController.instance.clearStatus();
            }
            // Repainting and servicing it before start makes the frame and underlying screen
            // appear before video starts.
            repaint();
            serviceRepaints();
            player.start();
            return true;
        }
        catch (Exception e)
        {
            AppController.instance.clearStatus();
        }

        // Reached only after an exception, so a half-built player is closed and discarded and the
        // next open starts fresh.
        closePlayer();
        return false;
    }
    
    /**
     * Open page
     */
    public final boolean open(Page returnScreen, Contact returnContact)
    {
        this.returnScreen = returnScreen;
        this.returnContact = returnContact;
        boolean result = false;
        // A captured image that was not sent or reset makes open resume at the send form instead
        // of restarting the camera.
        if (this.capturedImage != null)
        {
            // send captured image
            try { this.showSendForm(this.capturedImage); result = true; }
            catch (Throwable t) { }
        }
        else
        {
            // display menu
            showMenu();

            // build a device interface
            result = startPlayer();
            // The menu is shown first and then the canvas, so the canvas ends up on screen with
            // the menu behind it.
            controller.show(this);
            if (videoControl != null) videoControl.setVisible(true);
        }
        return result;
    }

    
    /**
     * This canvas will be notified when it is about to be shown to the user
     */
    public final void showNotify()
    {
        controller.notifyShown();
        repaint();
    }

    /**
     * Stop the capture and close the player
     */
    public final void stopCapture()
    {
        closePlayer();
    }

    /**
     * Clear temporary captured image
     */
    public final void reset()
    {
        // Drops the capture and screen links so the next open starts the camera afresh; the player
        // and the settings menu are left in place.
        this.capturedImage = null;
        this.returnContact = null;
        this.returnScreen = null;
        this.nameField = null;
        this.hideWarningChoice = null;
        this.menuScreen = null;
    }

    /**
     * Close the capture player
     */
    private void closePlayer()
    {
        try
        {
            // closedown the device interface
            if (player != null)
            {
                // The video control, when there is one, is hidden and dropped before the player is
                // stopped and closed, leaving both fields null for startPlayer to rebuild.
                if (videoControl != null) videoControl.setVisible(false);
                videoControl = null;
                player.stop();
                player.close();
                player = null;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Restart the media player
     */
    public final synchronized void restartPlayer()
    {
        try
        {
            // Assumes a player exists; a failure here is swallowed.
            player.stop();
            player.start();
        }
        catch (Exception e) { }
    }

    /**
     * Convenience method for stopping the media player
     */
    private synchronized void stopPlayer()
    {
        try
        {
            if (player != null)
            {
                // Undoes the setting made by showMenu, restoring the value reported for the
                // device.
                MXit.nokiaPlatform = MXit.isNokiaDevice();
                // Stops the player but keeps it and its video control, so a later startPlayer only
                // starts it again.
                player.stop();
                videoControl.setVisible(false);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Show the form for sending the captured image
     */
    private void showSendForm(MediaFile capturedImage)
    {
        Image i = null;

        // construct send form
        Page form = new Page(new Form("Send image"), null, this, (short)3);
        form.addCommand(QueuedCommand.discardCommand);

        // add fields
        nameField = new TextField("Name", MXit.truncate(capturedImage.fileName, 32), 32, TextField.ANY);
        form.appendItem(nameField);

        // The declared size comes from the width and height parsed out of the snapshot options in
        // capture, and is zero when they were absent.
        int width = capturedImage.imageWidth, height = capturedImage.imageHeight;

        // Declared images over four times the canvas area are not decoded; on a 240 x 320 canvas
        // the limit is 307200 pixels, so 640 x 480 is still shown.
        if (width * height > getWidth() * getHeight() * 4)
        {
            // image too large to display
            form.appendItem(new StringItem(null, "Not enough memory to display image"));
        }
        else
        {
            // construct image
            i = Image.createImage(capturedImage.data, 0, capturedImage.data.length);
            // Once decoded, the real image size replaces the declared one in the size line below.
            width = i.getWidth();
            height = i.getHeight();
            form.appendItem(new ImageItem("", i, ImageItem.LAYOUT_CENTER, null));
        }

        form.appendItem(new StringItem("Image size", width + "x" + height + " - " + capturedImage.getSize() + " bytes"));


        // display form
        form.addCommand(sendCommand);
        controller.show(form);
    }
    
    /**
     * Show the send confirmation form
     */
    private void showConfirm(Page fileFormScreen)
    {
        Page form = new Page(new Form("Confirm"), fileFormScreen, this, (short)4);
        form.appendText("Please note that it costs moola to send files or images. "
            + "Write help to the info contact to find out about moola and how much is needed");

        // Its first entry's state is read back in onSelect to decide whether this warning appears
        // next time.
        hideWarningChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "Don't show again" }, null);
        form.appendItem(hideWarningChoice);
        form.addCommand(QueuedCommand.okCommand);
        form.addCommand(QueuedCommand.cancelCommand);

        controller.show(form);
    }

    /**
     * Take a snapshot and show the send form
     */
    private void capture()
    {
        String errStr = null;

        try
        {
            byte[] imageBytes = null;
            String options = null;

            MenuItem sizeItem;
            // The chosen size item's payload is an option string such as
            // encoding=jpeg&width=320&height=240, passed straight to getSnapshot.
            if ((sizeItem = settingsMenu.findGroupItem("Image Size")) != null) options = (String)sizeItem.payload;

            MenuItem qualityItem;
            // Choosing the png quality either asks for png alone or rewrites jpeg to png in the
            // lowercased size options.
            if ((qualityItem = settingsMenu.findGroupItem("Image Quality")) != null && qualityItem.payload != null && qualityItem.payload.equals("png"))
            {
                if (options == null)
                    options = "encoding=png";
                else
                    options = MXit.replaceAll(options.toLowerCase(), "jpeg", "png");
            }

            // A security refusal ends with an error message, while any other failure retries with
            // null options so the device uses its own default format.
            try
            {
                // get snapshot
                imageBytes = videoControl.getSnapshot(options);
            }
            catch (java.lang.SecurityException se)
            {
                // security constraint
                errStr = "Your handset does not grant permission to use the camera. Log out of MXit and edit the application access section for the MXit application to allow photos to be captured.";
            }
            catch (Exception e)
            {
                // chosen format not supported
                imageBytes = videoControl.getSnapshot(null);
            }

            // on success..
            if (imageBytes != null)
            {
                // The image is tied to the contact that opened the camera so the send path knows
                // its destination chat.
                this.capturedImage = new MediaFile(imageBytes);
                this.capturedImage.contact = this.returnContact;
                this.capturedImage.imageWidth = MXit.parseIntOr(MXit.getParam("width", options, '&'), 0);
                this.capturedImage.imageHeight = MXit.parseIntOr(MXit.getParam("height", options, '&'), 0);
                // The name uses the stored counter padded to three places with '0' plus an
                // extension from the media type; the counter is then raised and marked for saving
                // so names do not repeat.
                this.capturedImage.fileName = "Image" + MXit.padLeft(Integer.toString(SettingsStore.imageCounter), 3, '0') + "." + MediaFile.getExtension(this.capturedImage.mimeType);

                SettingsStore.imageCounter++;
                SettingsStore.markChanged();

                // show media form
                showSendForm(this.capturedImage);
            }
        }
        catch (OutOfMemoryError e) { this.capturedImage = null; errStr = "Not enough dynamic memory"; }
        catch (Throwable t) { this.capturedImage = null; errStr = "Unable to capture image"; }

        // The preview is stopped after every attempt, successful or not, since the send form or an
        // error screen replaces the camera.
        stopPlayer();

        // go back..
        if (this.capturedImage == null || this.capturedImage.data == null)
        {
            if (errStr != null)
                AppController.showError(errStr, returnScreen, false);
            else
                controller.show(returnScreen);
            
            reset();
        }
    }
    
    /**
     * Build settings menu
     */
    private void buildSettings(String options, int defWidth, int defHeight)
    {
        // Built only on the first player start and never cleared by reset, so later opens keep the
        // same items and selections.
        if (settingsMenu == null)
        {
            settingsMenu = new ItemList(null, "Settings", (byte)0, (short)45);
            settingsMenu.setHandler(this);
            settingsMenu.addCommand(new QueuedCommand("Back", Command.BACK, 1, (short)49));

            MenuItem item;

            int count = 0, qualityCount = 0;

            // image quality items
            settingsMenu.addTextItem("Image Quality");

            // High is offered only when the encodings mention png, and Normal whenever png is
            // missing or jpeg is listed, so at least one quality item always exists.
            if (options.indexOf("=png") != -1)
            {
                item = settingsMenu.addGroup("   High");
                item.payload = "png";
                qualityCount++;
            }

            if (qualityCount == 0 || options.indexOf("=jpeg") != -1)
            {
                item = settingsMenu.addGroup("   Normal");
                item.payload = "jpg";
            }

            // pick selected option
            if ((item = settingsMenu.findItemByData(SettingsStore.imageQuality, 0)) == null) item = settingsMenu.getItemAt(settingsMenu.getItemCount() - 1);
            item.setChecked(true);

            // image size items
            settingsMenu.addTextItem("Image Size");

            // Each space-separated encoding is checked from last to first; entries without both
            // width and height, or over 640 in either, are skipped, and a parsing failure skips
            // only that entry.
            String[] parts = MXit.split(options, ' ');
            for (int i = parts.length - 1; i >= 0; i--)
            {
                try
                {
                    String wstr = MXit.getParam("width", parts[i], '&');
                    String hstr = MXit.getParam("height", parts[i], '&');
                    if (!wstr.equals("") && !hstr.equals(""))
                    {
                        int w = MXit.parseIntOr(wstr, 0);
                        int h = MXit.parseIntOr(hstr, 0);

                        // add if below 640 x 640
                        if (w <= 640 && h <= 640)
                        {
                            item = settingsMenu.addGroup("   " + wstr + " x " + hstr + " pixels");
                            item.payload = parts[i];
                            count++;
                        }
                    }
                }
                catch (Exception e) { }
            }
            // When no usable size was found three defaults are added, halving each time; for a
            // wider display this gives 640 x 480, 320 x 240 and 160 x 120, and a square one gives
            // 480 x 480 downwards.
            if (count == 0)
            {
                // try adding default resolutions
                int defSize = 640;
                for (int i = 0; i < 3; i++)
                {
                    int w = (defWidth > defHeight) ? defSize : (defSize / 4) * 3;
                    int h = (defHeight > defWidth) ? defSize : (defSize / 4) * 3;
                    item = settingsMenu.addGroup("   " + w + " x " + h + " pixels");
                    item.payload = "encoding=jpeg&width=" + w + "&height=" + h;
                    defSize /= 2;
                }
            }

            // The default entry has no payload, so selecting it leaves the snapshot options null
            // and case 12 stores an empty string for it.
            item = settingsMenu.addGroup("   default");

            // pick selected option
            if ((item = settingsMenu.findItemByData(SettingsStore.imageSize, 0)) == null) item = settingsMenu.getItemAt(settingsMenu.getItemCount() - 1);
            item.setChecked(true);

            settingsMenu.layoutItems();
        }
    }

    /**
     * Show settings screen
     */
    private void showSettings(QueuedCommand fromCmd)
    {
        // return to the screen the command came from
        settingsMenu.setParent(fromCmd.owner);
        // The settings list keeps only its own back command, which onSelect handles as 49.
        settingsMenu.removeCommand(QueuedCommand.backCommand);

        // show screen
        controller.show(settingsMenu);
    }

    /**
     * Handle commands
     */
    public final void onSelect(QueuedCommand command)
    {
        switch (command.commandType)
        {
            case 2:
                // send form/confirm
                try
                {
                    // The warning is stored as shown again only when the checkbox was left
                    // unticked; with no confirm form built the value becomes false, and it is
                    // saved only when it changes.
                    boolean hideWarning = false;
                    if (this.hideWarningChoice != null)
                        hideWarning = !this.hideWarningChoice.isSelected(0);
                    
                    if (hideWarning != SettingsStore.showCostWarning)
                    {
                        SettingsStore.showCostWarning = hideWarning;
                        SettingsStore.save();
                    }

                    // A messageId of -1 sends the file to its contact's chat, while any other
                    // value forwards it through file transfer, notes the forward in the current
                    // chat and drops the capture.
                    if (this.capturedImage.messageId == -1L)
                        controller.sendFile(this.capturedImage.contact.getChat(), this.capturedImage);
                    else
                    {
                        Contact c = controller.getCurrentContact();
                        MessageListScreen chatForm = c.getChat();
                        chatForm.insertText(this.capturedImage.fileName + " forwarded to " + this.capturedImage.contact.nickname, chatForm.getInsertPosition());
                        controller.showWithStatus("Forwarding", chatForm);
                        AppController.connection.send(this.capturedImage, this.returnContact);
                        capturedImage = null;
                    }
                }
                catch (Exception e) { }
                return;
            case 3:
                // discard capture
                controller.show(returnScreen);
                return;
            case 5:
                // cancel
                controller.show(returnScreen);
                reset();
                return;
            // Saves the payload of each group's chosen item so buildSettings can reselect it
            // later, with an empty string for the default size.
            case 12:
                // store selected settings (image size and quality)
                MenuItem imgQualityItem;
                if ((imgQualityItem = settingsMenu.findGroupItem("Image Quality")) != null) SettingsStore.imageQuality = imgQualityItem.payload != null ? (String)imgQualityItem.payload : "";

                MenuItem imgSizeItem;
                if ((imgSizeItem = settingsMenu.findGroupItem("Image Size")) != null) SettingsStore.imageSize = imgSizeItem.payload != null ? (String)imgSizeItem.payload : "";

                SettingsStore.markChanged();
                return;
            case 35:
                // capture
                capture();
                return;
            case 36:
                // send image
                if (capturedImage != null)
                {
                    // Images over 150000 bytes are refused with an alert over the return screen
                    // and all capture state is cleared.
                    if (capturedImage.getSize() > 150000)
                    {
                        controller.show(returnScreen);
                        AppController.showError("The file could not be sent because it is bigger than the max size of 150k", returnScreen, false);
                        reset();
                        return;
                    }
                    // The possibly edited name from the send form replaces the generated file name
                    // before sending.
                    if (nameField != null) capturedImage.fileName = nameField.getString();
                    if (SettingsStore.showCostWarning)
                    {
                        showConfirm(command.owner);
                        return;
                    }
                    // Without a pending warning this goes straight to the same send path that
                    // confirming the warning form would take.
                    onSelect(QueuedCommand.okCommand);
                    return;
                }
                break;
            case 37:
                // settings
                showSettings(command);
                break;
            case 49:
                // back from the settings screen
                controller.show(menuScreen);
                controller.show(this);
                return;
            case 55:
                // show return screen
                stopPlayer();
                controller.show(returnScreen);
                return;
            default:
                break;
        }
    }

    /**
     * Handle input
     */
    public final void keyPressed(int key)
    {
        controller.keyPressed(key);
    }
}
