import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest extends AppTestSupport
{
    @Test
    public void startShowsTheLoginScreenWithItsFields() throws Exception
    {
        startApp();
        assertSame(app.loginPage.displayable, AppController.display.getCurrent());
        Form form = app.loginPage.getForm();
        assertEquals(3, form.size());
        assertEquals("Phone number", form.get(0).getLabel());
        assertEquals(TextField.PHONENUMBER, ((TextField) form.get(0)).getConstraints());
        assertEquals("MXit PIN", form.get(1).getLabel());
        assertEquals("Nickname", form.get(2).getLabel());
        assertEquals("http://127.0.0.1:8642/chat", SettingsStore.serverHost);
    }
}
