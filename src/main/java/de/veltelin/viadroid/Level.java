/*
 * Holds one maze. load reads a text asset into a grid of Tile objects framed by a one-cell border,
 * links each key tile to its matching doors, and records the doors, start and goal. buildScene
 * then renders the tiles into a new Engine and places the robot. load must succeed before
 * buildScene, and buildScene must run before reset or updateDoorWings, since both use the robot
 * and door wings it creates.
 */
package de.veltelin.viadroid;

import android.app.Application;
import android.graphics.Color;

import com.veltelin.geometry.Engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class Level {
    String name=null;
    /**
     * Indexed [x][y] with size (width+2) by (height+2); map cells use 1..width and 1..height, and
     * index 0 is the border.
     */
    Tile[][] tiles=null;
    int width;
    int height;
    RobotMotion robot;
    Tile startTile=null;
    /**
     * Holds only lettered doors 'a' to 'y'; '$' and 'z' doors are tiles but not in this array, so
     * updateDoors and reset skip them.
     */
    Door[] doors=null;
    int doorCount=0;
    Door exitDoor=null;
    Trigger goalMarker=null;
    int color=Color.BLUE;
    int groundType=0;
    int wallType=0;
    int lineWidth=200;
    int timeLimit=0;

    Engine scene=null;

    public int getTimeLimit() {
        return timeLimit;
    }

    public Tile getTile(int x,int y)
    {
        return tiles[x][y];
    }

    public int getColor() {
        return color;
    }

    public void tickMarkers(int tickIndex)
    {
        for (int x = 0; x < width+1; x++) {
            for (int y = 0; y < height+1; y++) {
                Tile t=tiles[x][y];
                if(t instanceof CountedTrigger)
                {
                    ((CountedTrigger)t).onTick(tickIndex);
                }
            }
        }
    }

    public boolean updateDoors(long elapsed)
    {
        boolean result=false;
        for (int i = 0; i < doorCount; i++)
        {
             // The or-assign evaluates both sides, so every door is updated even after one returns
             // true; the result is true if any door moved.
             result|=doors[i].update(elapsed);
        }
        return  result;
    }

	/**
	 * The file starts with six header lines (Name, Wall, Ground, ARGB, Line, Time). Every later
	 * line is one map row, and the longest row sets the width. The doors array grows when more
	 * than 25 lettered doors are read.
	 */
	public boolean load(Application application, String mazename) {
        // The door list restarts at capacity 25 on each load, so doors from an earlier maze do not
        // remain.
        doors=new Door[25];
        doorCount=0;
        String currentLine;
        try {
            InputStream stream = GameApplication.assetLoader.openAsset(mazename);
            BufferedReader b = new BufferedReader(
                    new InputStreamReader(stream));
            currentLine = b.readLine();
            name=currentLine.replace("Name:","");
            currentLine = b.readLine();
            // Each header value drops its label and all spaces before parsing, e.g. 'Wall: 3'
            // gives 3. A non-number throws NumberFormatException, which this method does not
            // catch.
            wallType= Integer.parseInt(currentLine.replace("Wall:","").replace(" ", ""));
            currentLine = b.readLine();
            groundType= Integer.parseInt(currentLine.replace("Ground:","").replace(" ", ""));
            currentLine = b.readLine();
            // The parsed color tints the ground and wall textures in buildScene and the door
            // signs.
            color=Color.parseColor(currentLine.replace("ARGB:","").replace(" ", ""));

            currentLine = b.readLine();
            lineWidth=Integer.parseInt(currentLine.replace("Line:","").replace(" ", ""));

            currentLine = b.readLine();
            timeLimit=Integer.parseInt(currentLine.replace("Time:","").replace(" ", ""));
            currentLine=b.readLine();
            ArrayList<String> list = new ArrayList<String>();
            width=0;
            height=0;
            // The rest of the file is map rows. height counts the rows and width keeps the longest
            // one, e.g. rows of 5, 7 and 6 chars give width 7 and height 3.
            while (currentLine != null) {
                list.add(currentLine);
                int len=currentLine.length();
                if(width<len)
                    width=len;
                height++;
                currentLine = b.readLine();
            }
            b.close();
            stream.close();
            // The extra two columns and rows hold a frame of empty Tile objects around the map, so
            // neighbor lookups at x±1 or y±1 from a map cell stay inside the array.
            tiles=new Tile[width + 2][height + 2];
            for (int x = 0; x < width+1; x++) {
                tiles[x][0] =new Tile();
                tiles[x][height + 1]=new Tile();
            }
            for (int y = 0; y < height+1; y++) {
                tiles[0][y]=new Tile();
                tiles[width + 1][y]=new Tile();
            }
            int lineNumber=0;
            for (String line:list)
            {
                lineNumber++;
                // the first map line is the top row
                int y=height+1-lineNumber;
                int lineWidth=line.length();
                for (int i=0;i<lineWidth;i++)
                {
                    char symbol=line.charAt(i);
                    Tile t=null;
                    // Uppercase 'A' to 'Y' become key tiles at column i+1, shifted by one for the
                    // border.
                    if(symbol>='A'&&symbol<='Y')
                    {
                        t=new KeyTile(symbol,i+1,y);

                    }
                    else if(symbol>='a'&&symbol<'z')
                    {
                        Door d=new Door(symbol,i + 1,y);
                        t=d;
                        // Doubles the array when full, e.g. the 26th door grows it from 25 to 50.
                        if(doorCount==doors.length)
                            doors=Arrays.copyOf(doors, doorCount*2);
                        doors[doorCount]=d;
                        doorCount++;
                    } else {
                        switch (symbol) {
                            case '?':
                            case ':':
                            case '*':
                            case '+':
                                // '?', ':', '*' and '+' all become counted triggers; only '*' is
                                // also kept as the goal marker, and the last '*' read wins.
                                CountedTrigger trigger = new CountedTrigger(i + 1, y, symbol);
                                t=trigger;
                                if(symbol=='*')
                                    goalMarker=trigger;
                                break;
                            // '$' is the exit door. It is placed as a tile and kept in exitDoor,
                            // but not added to the doors array.
                            case '$':
                                Door d = new Door(symbol, i + 1, y);
                                exitDoor = d;
                                t=d;
                                break;
                            case '.':
                                t=new Trigger(i+1,y,symbol);
                                break;
                            case '#':
                                t=new WallTile(i+1,y);
                                break;
                            case ' ':
                                t=new Tile();
                                //empty
                                break;
                            case '-':
                                t=new Fence(i + 1, y);
                                break;
                            // 'z' makes a door that is neither stored in doors nor linked to any
                            // key.
                            case 'z':
                                t=new Door(symbol, i + 1, y);
                                break;
                            default:
                                t=new Tile();
                                break;
                        }
                    }
                    tiles[i+1][y]=t;
                    // The robot's start is the last '?' in the map; if there is none, startTile
                    // stays null and buildScene fails.
                    if(symbol=='?')
                        startTile=t;
                }
                // Short rows are padded with empty tiles up to the longest width, so every map
                // cell is non-null.
                for(int i=lineWidth;i<width;i++)
                {
                    tiles[i+1][y]=new Tile();
                }
            }
        } catch (IOException e){
            e.printStackTrace();
            return false;

        }
        for (int x = 1; x <=width; x++)
        {
            for (int y = 1; y <=height; y++)
            {
                Tile t=tiles[x][y];
                if(t.getClass()== KeyTile.class)
                {
                    KeyTile k= (KeyTile) t;
                    for(int i=0;i<doorCount;i++)
                    {
                        // Keys and doors match by alphabet position: key 'C' (offset 2) is linked
                        // to every door 'c' (offset 2), so several doors with one letter all
                        // become listeners.
                        if(doors[i].getSymbol()-'a'==k.getKey()-'A')
                            k.addListener(doors[i]);
                    }
                }
            }
        }


        return true;
	}

	public boolean isBlocking(Tile o) {
   		return (o instanceof WallTile || o instanceof Door);
    }

    public Engine buildScene() {
        //load ground and wallpattern, set color
        MazeModels.instance.applyGroundTexture(groundType,color);
        MazeModels.instance.applyWallTexture(wallType, color, lineWidth);
        scene=new Engine();
        // Renders indices x 0..width and y 0..height, including the border at index 0; each tile
        // adds its own models to the scene.
        for (int x = 0; x < width+1; x++) {
            for(int y=0;y<height+1;y++)
            {
                Tile t =tiles[x][y];
                t.render(scene,this);
            }
        }
        float robotAngle=0.0f;
        // Turns the robot to face a '$' exit next to the start: east is PI/2, north (y-1) is PI,
        // west is 1.5 PI. If several match, the later check wins.
        Tile check=tiles[startTile.gridX+1][startTile.gridY];
        if(check.getClass()==Door.class&&((Door) check).getSymbol()=='$')
            robotAngle=(float) Math.PI / 2;
        check=tiles[startTile.gridX][startTile.gridY - 1];
        if(check.getClass()==Door.class&&((Door) check).getSymbol()=='$')
            robotAngle=(float) Math.PI ;
        check=tiles[startTile.gridX-1][startTile.gridY];
        if(check.getClass()==Door.class&&((Door) check).getSymbol()=='$')
            robotAngle=(float) Math.PI *1.5f;

        // The robot starts on the last '?' tile facing robotAngle, which is 0 when no '$' exit is
        // next to it, and it adds its models to the same scene.
        robot = new RobotMotion(startTile,robotAngle);
        robot.initRender(scene);
        return scene;
	}


    /**
     * True only for '?' and '*' triggers, CountedTrigger tiles included; ':', '+' and '.' do not
     * count.
     */
    public boolean isTrigger(Tile tile) {
        if (tile instanceof Trigger && ((Trigger) tile).isTrigger()) {
            return true;
        } else {
            return false;
        }
    }

	public RobotMotion getRobot() {
		return robot;
	}

    /**
     * Checks the symbol directly, so it is true for any Trigger built with '+', which load creates
     * as a CountedTrigger.
     */
    public boolean isPlusMarker(Tile tile) {
        if (tile instanceof Trigger && ((Trigger) tile).getSymbol()=='+') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the robot first, then closes each stored door at progress 0 and moves its wings back.
     */
    public void reset() {
        robot.reset();
        for(int i=0;i<doorCount;i++)
        {
            doors[i].reset();
            doors[i].updateWings();
        }
    }

    /**
     * The tiles the robot can drive on: triggers and doors.
     */
    public int getPathLength() {
        // Counts interior cells that are Trigger or Door instances; border cells at index 0 and
        // width+1 or height+1 are not visited.
        int count = 0;
        for (int x = 1; x <= width; x++)
            for (int y = 1; y <= height; y++)
                if (tiles[x][y] instanceof Trigger || tiles[x][y] instanceof Door)
                    count++;
        return count;
    }

    public void updateDoorWings() {
        for (int i = 0; i < doorCount; i++)
            doors[i].updateWings();
    }
}
