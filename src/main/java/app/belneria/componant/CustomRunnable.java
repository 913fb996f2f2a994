package app.belneria.componant;

import javafx.stage.Stage;

/*
 * This class use like object runnable's instance to called a function when
 * the process is exec to hide or remove a windows
 *
 */
public class CustomRunnable implements Runnable {

    public Stage frame = null;

    public CustomRunnable() {

    }

    @Override
    public void run() {

    }

    public void setFrame(Stage newFrame) {
        frame = newFrame;
    }

    public Stage getFrame() {
        return frame;
    }

    public void closePassFrame() {

        if (frame != null) {
            frame.close();
            System.out.print("Close pass");
        }

    }

}
