/*
 * Starts the application by showing a Loader form with an empty message, where a level is chosen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mission22 extends MIDlet {
    
    Display d;

    public void destroyApp(boolean unconditional){
    }

    public void pauseApp(){}

    public void startApp(){
        Loader l = new Loader(this, "");
        d = Display.getDisplay(this);
        d.setCurrent(l);  
    }

}
