/*
 * A Trigger tile whose render also bumps one static counter, shared by every instance, each time
 * any of them is drawn.
 */
package de.veltelin.viadroid;

import com.veltelin.geometry.Engine;

public class CountedTrigger extends Trigger {

    static int drawCount=0;

    public CountedTrigger(int x, int y, char symbol) {
        super(x, y, symbol);

    }

    public void onTick(int tickIndex)
    {

    }

    @Override
    public void render(Engine scene, Level level)
    {
        super.render(scene,level);
        drawCount++;
    }

}
