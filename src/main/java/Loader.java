/*
 * Shows a form with a message and a list of levels read from the levs.ini resource, one level name
 * per line. The start command opens a GameScreen for the chosen name. readLine is static and reads
 * CR LF terminated lines byte by byte.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

class Loader extends Form implements CommandListener {
    ChoiceGroup levelChoice;
    Command startCommand = new Command("Start Level",Command.BACK,1);
    MIDlet midlet;
    public Loader(MIDlet ml, String message){
        super("Load Form");
        addCommand(startCommand);
        setCommandListener(this);
        append(message+"\n");
        midlet = ml;
        levelChoice = new ChoiceGroup("Select Level: ", Choice.EXCLUSIVE);
        loadFiles();
        append(levelChoice);
    } 

    public void loadFiles(){
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/levs.ini");
            String s = "";
            // Reading stops at the end of the file or at the first empty line, because readLine
            // returns null for both.
            while((s = readLine(in)) != null){
                levelChoice.append(s,null);
            }
            in.close();
        }
        catch(Exception e){

        }
    }

    //reads one CR LF terminated line; returns null at the end or on an empty line
    public static String readLine(InputStream in){
        String s = "";
        int b;
        boolean eof = true;
        try {
            while((b = in.read()) != -1){
		if(b == '\r')
		    break;

                eof = false;
                byte[] br = new byte[1];
                br[0] = (byte)b;
                // Each byte becomes its own one-character string.
                s += new String(br);
            }
	    // Skips the LF that follows the CR.
	    in.read();
        }
        catch(Exception e){

        }
	if(eof) return null;
        else return s;
    }

    public void commandAction(Command command, Displayable displayable){
        if(command == startCommand){
            // The selected text is used as the resource name of the level file.
            String n = levelChoice.getString(levelChoice.getSelectedIndex());
            GameScreen gs = new GameScreen(n, midlet);
            Display.getDisplay(midlet).setCurrent(gs);
        }
    }
}
