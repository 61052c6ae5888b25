/*
 * Runs one level of a tile maze game on a canvas. The constructor loads the images and starts a
 * thread, and that thread reads the level and then repaints about every 100 ms. Each paint call
 * moves the player by the current drift, draws the tiles around the player into an offscreen image
 * and applies collisions. keyPressed only changes the drift, or leaves the game. Game over, a win
 * and the quit key each set t to null, which ends the loop, and then show a new Loader form.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameScreen extends Canvas implements Runnable {
    volatile Thread t;
    /**
     * xpos and ypos are the player's pixel position in the level, 20 pixels per tile, and the
     * drifts are added to them on every paint.
     */
    int xpos = 0, ypos = 0, xdrift = 0, ydrift = 0;
    String name;
    MIDlet midlet;
    Image img, background, stone, point, treasure, figure;
    Graphics buffer;
    int tiles[][];
    int w = 0, h = 0;
    int lifes = 3, points = 0, treasures = 0;
    int xstart = 0, ystart = 0;
    public GameScreen(String n, MIDlet ml){
	    name = n;
	    midlet = ml;
        // Indexed as [column][row], but loadScreen fills only the first 18 rows.
        tiles = new int[30][22];
        // The offscreen image has a 100 pixel margin on every side, so tiles that are only partly
        // on screen can be drawn at negative screen coordinates.
        img = Image.createImage(640, 480);
        buffer = img.getGraphics();

        try {
            background = Image.createImage("/background.png");
            stone = Image.createImage("/stone.png");
            point =  Image.createImage("/point.png");
            treasure = Image.createImage("/treasure.png");
            figure = Image.createImage("/figure.png");
        }
        catch(Exception e){
            System.out.println(e);
        }
        w = getWidth();
	    h = getHeight();

	    t = new Thread(this);
	    t.start();
        }

     public void loadScreen(){

        try {
            // The level file holds one byte per tile, read column by column: 30 columns of 18 rows
            // each.
            InputStream in = midlet.getClass().getResourceAsStream("/"+name);
            for(int x = 0; x < 30; x++){
                for(int y = 0; y < 18; y++){
                    tiles[x][y] = in.read();
                    // Tile 4 marks the start. The player is placed at the centre of that tile,
                    // which then becomes plain background.
                    if(tiles[x][y] == 4){
                        xpos = x*20+10;
                        ypos = y*20+10;
                        xstart = xpos;
                        ystart = ypos;
                        tiles[x][y] = 0;
                    }
                    // The count of treasures lets paint declare a win when the last one is
                    // collected.
                    if(tiles[x][y] == 3) treasures++;
                }
            }
            in.close();
	    }
        catch(Exception e){
	    }
	}

    /**
     * Loads the level on this thread, so the first repaints can happen before the tiles are read;
     * repaints until the screen is left for the menu, which sets t to null.
     */
    public void run(){
	loadScreen();

	while(t != null){
	    try {
		repaint();
		Thread.sleep(100);
	    }
	    catch(Exception e){
	    }
	}
    }

    public void keyPressed(int k){
        // Each of these key codes only sets a drift, so the player keeps moving until another key
        // is pressed.
        if(k == -3){
            xdrift = -2;
            ydrift = 2;
        }
        if(k == -4){
            xdrift = 2;
            ydrift = 2;
        }
        if(k == -2){
            xdrift = 0;
            ydrift = 2;
        }
        if(k == -1){
            xdrift = 0;
            ydrift = -2;
        }
        if(k == -5){
            // Setting t to null ends the run loop.
            t = null;
            Loader l = new Loader(midlet, "game stopped");
            Display.getDisplay(midlet).setCurrent(l);
        }

    }

    public void paint(Graphics g){
        buffer.fillRect(0, 0, w+100, h+100);
        // Movement happens here, so the speed depends on how often paint is called.
        xpos += xdrift;
        ypos += ydrift;
        //draw the tiles around the player into the buffer
        int xp = xpos-(xpos%20);
        // Example: with w = 176 and xpos = 47, xp is 40 (tile 2), widthInTiles is 10 and xfirst is
        // 2 - 5 = -3.
        int yp = ypos-(ypos%20);
        int widthInTiles = w/20 + 2;
        int heightInTiles = h/20 + 2;
        int xfirst = (xp/20)-widthInTiles/2;
        int yfirst = (yp/20)-heightInTiles/2;

        for(int x = 0; x < widthInTiles; x++){
            for(int y = 0; y < heightInTiles+1; y++){
                int xtile = xfirst+x;
                int ytile = yfirst+y;
                if(xtile >= 0 && ytile >= 0 && xtile < 30 && ytile < 18){
                    // Continuing the example: xposition = 88 - 7 - 100 = -19, so the player's tile
                    // (x = 5) is drawn at 181 in the buffer and at 81 on screen. The player's
                    // centre at 88 then sits 7 pixels into that tile.
                    int xposition = w/2-xpos%20-(widthInTiles/2)*20;
                    int yposition = h/2-ypos%20-(heightInTiles/2)*20;
                    if(tiles[xtile][ytile] == 0) buffer.drawImage(background, xposition+100+x*20, yposition+100+y*20, 0);
                    if(tiles[xtile][ytile] == 1) buffer.drawImage(stone, xposition+100+x*20, yposition+100+y*20, 0);
                    if(tiles[xtile][ytile] == 2) buffer.drawImage(point, xposition+100+x*20, yposition+100+y*20, 0);
                 
                    if(tiles[xtile][ytile] == 3) buffer.drawImage(treasure, xposition+100+x*20, yposition+100+y*20, 0);
                }
            }
        } 

        //collision detection
        int tx, ty;
        tx = xpos/20;
        ty = ypos/20;
        // Leaving the level reverses the drift, so the player bounces back.
        if(xpos < 0 || tx >= 30){
            xdrift = -xdrift;
        }
        if(ypos < 0 || ty >= 18){
            ydrift = -ydrift;
        }
        if(tx >= 0 && ty >= 0 && tx < 30 && ty < 18){
            // Hitting a stone costs a life. If lives remain, the player is put back at the start
            // and stops.
            if(tiles[tx][ty] == 1){
                lifes--;
                if(lifes == 0){
                    t = null;
                    Loader l = new Loader(midlet, "You lost!");
                    Display.getDisplay(midlet).setCurrent(l);
                }
                else {
                    xpos = xstart;
                    ypos = ystart;
                    xdrift = 0;
                    ydrift = 0;
                }
            }
            if(tiles[tx][ty] == 2){
                points++;
                tiles[tx][ty] = 0;
                // Every tenth point is traded for one extra life, so points only ever counts from
                // 0 to 9.
                if(points%10 == 0){
                    points = 0;
                    lifes++;
                }
            }
            if(tiles[tx][ty] == 3){
                treasures--;
                tiles[tx][ty] = 0;
                if(treasures == 0){
                    t = null;
                    Loader l = new Loader(midlet, "You won!");
                    Display.getDisplay(midlet).setCurrent(l);
                }
            }
        }

        buffer.drawImage(figure, w/2+100-10, h/2+100-10, 0);
        // The buffer is drawn shifted by the margin, so the screen shows its middle.
        g.drawImage(img,-100,-100,0);
    }


}
