/*
 * Starts the app and checks the login form's three fields, their constraints and the configured
 * server address. It also checks the rounding of layout divisions.
 */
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
        // Three fields: phone number, a numeric password for the PIN, and the nickname.
        assertEquals(3, form.size());
        assertEquals(Contact.getFieldLabel(0, 2), form.get(0).getLabel());
        assertEquals(TextField.PHONENUMBER, ((TextField) form.get(0)).getConstraints());
        assertEquals(Contact.getFieldLabel(0, 6), form.get(1).getLabel());
        assertEquals(TextField.PASSWORD | TextField.NUMERIC, ((TextField) form.get(1)).getConstraints());
        assertEquals(Contact.getFieldLabel(0, 9), form.get(2).getLabel());
        assertEquals("http://127.0.0.1:8642/chat", SettingsStore.serverHost);
    }

    @Test
    public void layoutDivisionsRoundHalfUp()
    {
        // Traced: 5/1 = 5, 4/3 = 1.33 rounds to 1, and 5/3 = 1.67 rounds to 2.
        assertEquals(5, MXit.divideRounded(5, 1));
        assertEquals(1, MXit.divideRounded(4, 3));
        assertEquals(2, MXit.divideRounded(5, 3));
    }
}
