/*
 * Declares the start, stop and splash-screen calls that an application host implements.
 */
import javax.microedition.midlet.MIDletStateChangeException;

interface GameApp {
    void startApp() throws MIDletStateChangeException;

    void stopApp();

    void showSplash();
}
