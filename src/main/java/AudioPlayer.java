import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Created once by GameMidlet.startApp, with the canvas already current:
// its one duty is to start the game thread.
public class AudioPlayer {

    public AudioPlayer(MIDlet midlet, Canvas canvas, Thread thread, int leftKey, int rightKey,
                       int width, int height, String mimeType) {
        thread.start();
    }
}
