/*
 * Renders a line chart into a bitmap and shows it as this view's image. Callers set data points
 * (JSON with "x", "y" and "label"), units and a line color, then call drawGraph. drawGraph finds
 * the axis ranges and picks a round Y tick step. It then draws a filled line, Y ticks and labels,
 * vertical grid lines with X labels, and dot columns under unlabeled points. The x and y helpers
 * map data values to pixels using the width, height, maxX and maxY fields set while drawing. The
 * caching methods export the bitmap as PNG bytes or restore one.
 */
package com.cylevel.ihomecontrol;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.log10;
import static java.lang.Math.pow;
import static java.lang.Math.round;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ChartImageView extends ImageView {	

	private Bitmap image;	
	/**
	 * Must be set, along with units, before drawGraph; fewer than three points draws nothing.
	 */
	private ArrayList<JSON> data;	
	private String units;	
	private int color;
	
	private float maxX;
	private float maxY;
	
	private int width;
	private int height;	
	
	public ChartImageView(Context context) {
		super(context);
	}
	
	public ChartImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public ChartImageView(Context context, AttributeSet attrs, int defStyles) {
	    super(context, attrs, defStyles);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	}

	@Override
	public boolean performClick() {
	    super.performClick();
	    return true;
	}
		
	void drawGraph() {
		// Get the highest value to set the Y axis
		if (getDrawable() != null) {
			maxX = 0;
			maxY = 0;
		}
				
		if (data.size() < 3) return;		
		
		for (int i = 0; i < data.size(); i++) {
			JSON value = data.get(i);
			
			float x = (float) value.getDouble("x");
			if (x > maxX) {
				maxX = x;
			}
			
			float y = (float) value.getDouble("y");
			if (y > maxY) {
				maxY = y;				
			}
		}		
				
		if (maxY == 0) {
			maxY = 1;
		} else {
			// Adds 10% headroom. An all-zero series gets a range of 1, so y() never divides by
			// zero.
			maxY = (float) (maxY * 1.1);
		}			
		
		float scaleIterator = 1;
		
		// Let's cleanup the scale value
		while (maxY/scaleIterator > 10) {
			if (maxY/(scaleIterator*2) <= 10) {
				scaleIterator *= 2;
			} else if (maxY/(scaleIterator*5) <= 10) {
				scaleIterator *= 5;
			} else {
				scaleIterator *= 10;
			}
		}
		
		// For small numbers
		while (maxY/scaleIterator <= 5) {
			if (maxY/(scaleIterator/2) > 5) {
				scaleIterator /= 2;
			} else if (maxY/(scaleIterator/5) > 5) {
				scaleIterator /= 5;
			} else {
				scaleIterator /= 10;
			}
		}
		
		// Rounds the top up to a whole step: 5.06 steps of 10 become 60, and 6.6 steps of 0.05
		// become 0.35.
		maxY = (float) (ceil(maxY/scaleIterator))*scaleIterator;
				
		float log10Scale = (float) log10(scaleIterator);
		int yDecimals = 0;
		if (log10Scale < 0) {			
			// Decimals follow the step's power of ten. For 0.05, log10 is about -1.3 and its floor
			// is -2, so two decimals.
			yDecimals = (int) -floor(log10Scale);
		}
		
		float scalePower = (float) pow(10, floor(log10Scale));
		float scaleNumber = scaleIterator/scalePower;
		// Labels appear on every other tick, so with a 5-based step the labels fall on multiples
		// of 10 and need one decimal fewer: 0.05 steps are labeled 0.0, 0.1, 0.2.
		if (abs(scaleNumber - 5) < 0.001) {
			yDecimals -= 1;
		}
		
		// Wh labels are printed multiplied by 1000, which removes three decimals.
		if (units.equals("Wh")) {
			yDecimals -= 3;
		}
		
		if (yDecimals < 0) {
			yDecimals = 0;
		}		
		
		width = Resources.getSystem().getDisplayMetrics().widthPixels;		
		
		height = HomeCenter.dipToPixels(300);		
		// At least 2/3 of the screen width tall, so a 1080 px screen gives at least 720 px.
		if (height < width*2/3) {
			height = width*2/3;
		}
		
		image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		
		int lightGrayColor = HomeCenter.getColorWithID(getContext(), R.color.light_gray);
		int darkGrayColor = HomeCenter.getColorWithID(getContext(), R.color.dark_gray);

		Path lineFillPath = new Path();
		Path linePath = new Path();
		boolean first = true;
		float lastXValue = 0;
		for (int i = 0; i < data.size(); i++) {			
			// Points with an empty "y" leave a gap in the line but still get grid and label
			// handling below.
			if (data.get(i).getString("y").isEmpty()) continue;
			
			float xValue = (float) data.get(i).getDouble("x");
			float yValue = (float) data.get(i).getDouble("y");
			lastXValue = xValue;
			if (first) {
				linePath.moveTo(x(xValue), y(yValue));
				lineFillPath.moveTo(x(xValue),y(yValue));
				first = false;
				
			} else {
				linePath.lineTo(x(xValue), y(yValue));
				lineFillPath.lineTo(x(xValue), y(yValue));			
			}						
		}
		
		float lineWidth = HomeCenter.dipToPixels(2);
		float dotSize = lineWidth;
		
		paint.setColor(Color.argb(155, Color.red(color), Color.green(color), Color.blue(color)));
		
		// Drops to the baseline at the last plotted x and back to x(0), so the translucent fill
		// covers the area under the line.
		lineFillPath.lineTo(x(lastXValue), y(0));
		lineFillPath.lineTo(x(0), y(0));
		canvas.drawPath(lineFillPath, paint);		
		
		lineFillPath.close();
		
		paint.setTypeface(Typeface.create("AvenirNext-Regular", Typeface.NORMAL));
		
		// draw Y axis units
		paint.setColor(darkGrayColor);
		
		Path unitsPath = new Path();
		paint.setTextSize(HomeCenter.dipToPixels(13));
		int unitIterator = 0;
		// The step is multiplied by 0.99999 so float accumulation does not push the top tick past
		// maxY. With a step of 10 and maxY 60, ticks land at 0 through 59.9994, seven in all.
		for (float unit = 0; unit <= maxY; unit += scaleIterator * 0.99999f) {
			// draw unit line
			unitsPath.moveTo(x(0) - lineWidth, y(unit));
			canvas.drawPath(unitsPath, paint);
			unitsPath.lineTo(x(0) - lineWidth*4, y(unit));
					
			if (unitIterator % 2 == 0) {
				String string = String.format("%." + yDecimals + "f", units.equals("Wh") ? unit * 1000 : unit);
				float textWidth = paint.measureText(string);
				canvas.drawText(string, x(0) - textWidth - lineWidth*5, y(unit), paint);
			}
			
			unitIterator++;
		}
		
		// close last iteration of unit line drawing		
		canvas.drawPath(unitsPath, paint);
		unitsPath.close();
				
		// Horizontal line
		unitsPath.moveTo(x(0), y(0));
		unitsPath.lineTo(x(maxX), y(0));

		// Draw vertical lines
		for (int i = data.size() - 1; i >= 0; i--) {
			float xValue = (float) data.get(i).getDouble("x");
			String hour = data.get(i).getString("label");
			boolean empty = hour.isEmpty();
			
			// Snaps to a half-pixel so thin vertical lines fall on pixel centers.
			float x = (float) round(x(xValue) + (0.5f - xValue/maxX)) - 0.5f;
			
			// Grid lines mark both ends of the X range and every labeled point. Labeled points
			// also get a tick and text centered 15 line widths below the baseline.
			if (xValue == 0 || xValue == maxX || !empty) {
				paint.setColor(darkGrayColor);
				unitsPath.moveTo(x, y(0));
				unitsPath.lineTo(x, y(maxY));
			
				// Draw hours
				if (!empty) {		
					unitsPath.moveTo(x, y(0) + lineWidth*3);
					unitsPath.lineTo(x, y(0) + lineWidth*8);	
					
					paint.setStyle(Paint.Style.FILL);
					canvas.drawText(hour, x - paint.measureText(hour)/2, y(0) + lineWidth*15, paint);
					paint.setStyle(Paint.Style.STROKE);
				}	
			}
			
			// Draw points
			if (!empty) continue;
					
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(lightGrayColor);
			// Unlabeled points get a marker dot below the baseline and a faint column of dots, one
			// per scalePower: a y of 35 with scalePower 10 gives dots at 0, 10, 20 and 30.
			canvas.drawCircle(x - dotSize/2, y(0) + dotSize*5, dotSize, paint);
			
			if (!data.get(i).getString("y").isEmpty()) {
				float yValue = (float) data.get(i).getDouble("y");
				paint.setColor(Color.argb(100, Color.red(lightGrayColor), Color.green(lightGrayColor), Color.blue(lightGrayColor)));
				for (float y = 0; y < yValue; y += scalePower) {							
					canvas.drawCircle(x - dotSize/2, y(y) - dotSize/2, dotSize, paint);
				}
			}
			
			paint.setStyle(Paint.Style.STROKE);
		}
		
		canvas.drawPath(unitsPath, paint);
		
		unitsPath.close();		
		
		// draw line
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth*2);
		
		canvas.drawPath(linePath, paint);
		linePath.close();
		
		// Draw Y axis unit
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(2f);
		Rect textBounds = new Rect();
		// Only the first character is measured, giving a text height used to lift the units label
		// above the top of the Y axis.
		paint.getTextBounds(units, 0, 1, textBounds);
		
		canvas.drawText(units, x(0), y(maxY) - textBounds.height(), paint);
		
		setImageBitmap(image);
	}
	
	/**
	 * The left margin is a twentieth of the width. Data spans from three margins in to one margin
	 * from the right edge, so on 1080 px x(0) is 162 and x(maxX) is 1026.
	 */
	private float x(float x) {
		float marginLeft = width/20f;
		return marginLeft*3 + (width - marginLeft*4) * x / maxX;
	}
	
	/**
	 * Top and bottom margins are a tenth of the height, and larger values sit higher: on 900 px
	 * y(maxY) is 90 and y(0) is 810.
	 */
	private float y(float y) {
		float marginTop = height/10f;
		return marginTop + (height-marginTop*2) * (1.0f-(y/maxY));
	}
	
	public void setData(ArrayList<JSON> data) {
    	this.data = data;
	}
	
	public void setUnits(String units) {
		this.units = units;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	// Caching methods
	
	public int getImageWidth() {
		if (image != null) {
			return image.getWidth();
		} else {
			return 0;
		}
	}
	
	public int getImageHeight() {
		if (image != null) {
			return image.getHeight();
		} else {
			return 0;
		}
	}
	
	/**
	 * Requires drawGraph or setCachedImage first, since image is otherwise null. PNG is lossless,
	 * so the quality argument has no effect.
	 */
	public byte[] getImageByteArray() {
		ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
	    return bitmapStream.toByteArray();
	}
	
	/**
	 * Restores a bitmap from getImageByteArray output, so the image size getters work without
	 * redrawing.
	 */
	public void setCachedImage(byte[] byteArray) {
	    Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length); 
	    setImageBitmap(image);
	    this.image = image;
	}
}
