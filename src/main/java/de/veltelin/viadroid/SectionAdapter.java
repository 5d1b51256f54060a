/*
 * Gallery adapter that turns each file in the sections asset folder into a thumbnail view.
 * createView reads the file's header, draws a wall patch, a skewed floor, the stored stars and any
 * lock text into one bitmap, and puts the section name below it. Names are cached in sectionNames
 * as views are built, and the asset path is kept in the view's tag.
 */
package de.veltelin.viadroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SectionAdapter extends BaseAdapter {

	private String[] sectionFiles;
    /**
     * Filled as createView runs; an entry stays null until its view is built, so getSectionName
     * can return null.
     */
    private String[] sectionNames;


	private Context context;


    private SettingsStore prefs;

	private Bitmap starBitmap;


	private View createView(int position)
	{
        String sectionName="error";
		int wallType=0;
		int groundType=0;
		int lineColor=0;
		int lineWidth=0;
		// Stars come from the settings key 'Stars.' plus the position, e.g. 'Stars.3', or 0 when
		// unset.
		int stars=prefs.getInt("Stars." + position, 0);
		try {
        	InputStream inp= GameApplication.assetLoader.openAsset("sections/" + sectionFiles[position]);
        	
        	BufferedReader b = new BufferedReader(
                    new InputStreamReader(inp));
            // A literal backslash-n in the name becomes a real line break.
            sectionName = b.readLine().replace("Name:","").replace("\\n","\n");
            sectionNames[position]=sectionName;
            wallType= Integer.parseInt(b.readLine().replace("Wall:","").replace(" ", ""));
            groundType= Integer.parseInt(b.readLine().replace("Ground:","").replace(" ", ""));
            lineColor = Color.parseColor(b.readLine().replace("ARGB:","").replace(" ", ""));
            lineWidth = Integer.parseInt(b.readLine().replace("Line:","").replace(" ", ""));
            // Any failure while reading is swallowed, leaving the name 'error', types 0 and color
            // 0 for the drawing below.
            b.close();
		} catch (Exception e) {
           
		}
		Bitmap wallSmall= MazeModels.loadWallBitmap(true,wallType);
		wallSmall= MazeModels.drawStripe(wallSmall,lineColor,lineWidth);
		Bitmap groundSmall= MazeModels.loadWallBitmap(false,groundType);
		groundSmall= MazeModels.drawBorder(groundSmall,lineColor);
        // The square thumbnail's side scales with text size, e.g. textSize 40 gives 600 px.
        int thumbSize=GameApplication.textSize*15;

		Bitmap thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(thumb);
		Paint p = new Paint();


        c.drawBitmap(wallSmall, new Rect(0, 0, wallSmall.getWidth(), wallSmall.getHeight()), new Rect(0, 0, thumbSize * 2 / 3, thumbSize * 2 / 3), p);
        // ground drawn as a skewed floor below the wall
        Matrix m = new Matrix();
        // The pre-calls compose so the skew acts first, then the scale, then the move down by two
        // thirds. The floor bitmap is sheared in x by half its height and then sized to 0.66 by
        // 0.33 of the thumb.
        m.setTranslate(0, thumbSize * 2 / 3);
        m.preScale(0.66f * thumbSize / groundSmall.getWidth(), 0.33f * thumbSize / groundSmall.getHeight());
        m.preSkew(0.5f, 0f);
        c.drawBitmap(groundSmall, m, p);
		
		
		
		if(stars>0)
		{
			// Stars are thumbSize/8 squares in one row, one star-height from the top; star i spans
			// x from zoom*(i+1) to zoom*(i+2), e.g. zoom 75 puts star 0 at 75..150.
			int zoom=thumbSize/ 8;
			Rect source=new Rect(0,0,starBitmap.getWidth(),starBitmap.getHeight());
			for (int i = 0; i < stars; i++) {
				c.drawBitmap(starBitmap,source, new Rect(zoom*i+zoom,zoom,(i+1)*zoom+zoom,zoom+zoom),p);
			}
		}

        LockState state = MainActivity.levelState(position);
        if (state!= LockState.unlocked) {
            p.setColor(Color.RED);
            p.setTextSize(GameApplication.textSize);
            p.setTypeface(GameApplication.typeface);
            // Lock text is drawn on a canvas rotated by -10 degrees about the bitmap origin;
            // showVideotoUnlock gets two lines and locked gets one.
            c.rotate(-10,0,0);
            if (state==LockState.showVideotoUnlock) {
                 c.drawText(context.getString(R.string.clickTo), thumbSize / 5, thumbSize * 2 / 5, p);
                 c.drawText(context.getString(R.string.unlock), thumbSize / 5, thumbSize * 2.5f / 5, p);
            } else {
                c.drawText(context.getString(R.string.locked), thumbSize/5, thumbSize*2/5, p);
            }
        }

		View v = View.inflate(context, R.layout.section_view_layout, null);
		ImageView image = (ImageView) v.findViewById(R.id.imageView);
		TextView text = (TextView) v.findViewById(R.id.textView);
		image.setImageBitmap(thumb);
		text.setText(sectionName);
		text.setTextSize(GameApplication.textSize);
		text.setTypeface(GameApplication.typeface);
		text.setTextColor(Color.WHITE);
		text.setAlpha(1.0f);
		// The tag carries the section's asset path, 'sections/' plus the file name.
		v.setTag("sections/" + sectionFiles[position]);
		return v;
	}

	public SectionAdapter(Context context, SettingsStore settings) {
        this.context=context;
        this.sectionFiles=listSections();
        this.sectionNames=new String[sectionFiles.length];
		  prefs=settings;
		  starBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.star);
	}





	public String getSectionName(int section) {
		return sectionNames[section];
	}

    String [] listSections() {
		String[] sections=null;
		try {
			// On IOException sections stays null, and the constructor's sectionFiles.length then
			// throws.
			sections=GameApplication.assetLoader.listAssets("sections");
		} catch (IOException e) {
		}
		return sections;
	}

	@Override
	public int getCount ()
	{
		return sectionFiles.length;
	}
	
	@Override
	public Object getItem (int i)
	{
		return i;
	}
	
	@Override
	public long getItemId (int i)
	{
		return i;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// Ignores convertView and builds a fresh view on every call, which re-reads the asset and
		// redraws the thumbnail.
		return createView(position);
	}

}
