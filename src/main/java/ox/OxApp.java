package ox;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class OxApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // OxView builds the main window and is given this application instance.
        show(new OxView(this));
    }

    /**
     * Left empty: no additional configuration is applied to the window.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of OxApp
     */
    public static OxApp getApplication() {
        // Returns the single instance that was created by launch.
        return Application.getInstance(OxApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(OxApp.class, args);
    }
}
