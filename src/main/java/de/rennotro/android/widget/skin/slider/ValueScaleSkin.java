/*
 * Draws a vertical slider whose thumb moves with a value read from the host, over a dark track and
 * a numbered scale. setSize must run before draw, because it creates the paints and rectangles,
 * the highlight bitmap and the gradients that draw relies on. draw reads the value, flags and
 * active state from the host on every call and repaints everything in layers. getInt(17) reports
 * the thumb travel and getObject(16) reports the thumb size.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

public class ValueScaleSkin extends BaseDialSkin{

	private Rect bounds;
	private RectF thumbRectF;
	private Rect thumbRect;
	private int thumbWidth, thumbHeight;
	
	private int tintColor = 0xffffffff;
	private int shadowColor = 0x0;
	private int travel;
	private LinearGradient gradient;
	private int viewId;
	private Bitmap shadowBitmap;

	public ValueScaleSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		
		// fillPaint must exist before createShadowBitmap uses it a few lines below.
		fillPaint = new Paint();
		labelPaint = new Paint();
		bounds = new Rect(0,0, w, h);
		// Example: w=60 and h=200 give thumbHeight 40 and thumbWidth min(48, 28)=28; 40 is not
		// above 56, so travel is 160.
		thumbHeight = (int) (0.2f*h);
		thumbWidth = (int) Math.min(0.8f*w, 0.7f*thumbHeight);
		if(thumbHeight > thumbWidth *2) thumbHeight = (int) (thumbWidth * 2.0f);
		travel = h-thumbHeight;
		thumbRectF = new RectF(0,0, thumbWidth, thumbHeight);
		shadowBitmap = createShadowBitmap(thumbWidth, thumbHeight);
		int left = (w-thumbWidth)/2;
		// When a highlight bitmap exists, its own size sets the thumb rectangle instead of the
		// computed thumb size.
		thumbRect = shadowBitmap == null ? new Rect(left, h - thumbHeight, left+thumbWidth, h)
				: new Rect(left, h - shadowBitmap.getHeight(), left+shadowBitmap.getWidth(), h);
		// key 2: tint colour
		tintColor = host.getInt(2);
		// Adds the RGB part to the full tint, which doubles each channel below 0x80; 0xff102030
		// becomes 0xff204060.
		shadowColor = (tintColor&0xffffff)+tintColor;
		gradient = new LinearGradient(0,0,0,12*density,0xaa000000,0x000000, Shader.TileMode.CLAMP);

		// The host must be a View, or this cast throws ClassCastException.
		viewId = ((View)host).getId();
	}
	
	@Override
	public int getInt(int key) {
		switch(key){
		case 17: return travel;
		}
		return 0;
	}
	
	/**
	 * Creates (or takes from the cache) the highlight bitmap drawn over the thumb.
	 * 
	 * @return highlight bitmap, or null if a dimension is not positive
	 */
	private Bitmap createShadowBitmap(int w, int h) {
		
		if((w<=0 || h<=0)){
			return null;
		}
		// A cached bitmap under key 24 is reused; a newly painted one is stored under that key.
		Bitmap bitmap = theme.getCachedBitmap(24, w, h);
		if(bitmap != null) return bitmap;
		
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Any exception while painting is ignored, and the bitmap is returned as far as it was
		// painted.
		try {
			Canvas ctx = new Canvas(bitmap);
			
			fillPaint.setShader(new LinearGradient(0,0,20,0.6f*h,0xffffff,0x22ffffff, Shader.TileMode.CLAMP));
			ctx.drawRect(w*0.05f, h*0.05f, w*0.95f, h*0.6f, fillPaint);
			fillPaint.setShader(new LinearGradient(0,h*0.6f,0,h*0.8f,0x11ffffff,0x55ffffff, Shader.TileMode.MIRROR));
			ctx.drawRect(w*0.1f, h*0.6f, w*0.9f, h, fillPaint);
			fillPaint.setShader(null);
			
			theme.cacheBitmap(bitmap, 24);

		}catch (Exception e) {		}
		
		return bitmap;
	}
	
	@Override
	public Object getObject(int key) {
		switch(key){
		// Returns a new rectangle at the origin each call, holding only the thumb size.
		case 16: return new Rect(0,0,thumbWidth, thumbHeight);
		}
		return null;
	}

	@Override
	public void draw(Canvas canvas) {
		// Host key 16 holds float bits, and the value is inverted: 1 puts the thumb top at 0, and
		// 0.25 with travel 160 puts it at 120.
		float value = 1-Float.intBitsToFloat(host.getInt(16));
		thumbRect.top = (int) (value*travel);
		thumbRect.bottom = thumbRect.top+thumbHeight;

		// An opaque white tint means no tinted background is painted.
		if(tintColor != 0xffffffff){
			fillPaint.setColor(theme.getThemeIndex() == 0 ? tintColor : shadowColor);
			canvas.drawRect(bounds, fillPaint);
		}
		boolean active = host.getInt(0) > 0;
		int flags = host.getInt(19);
		boolean backlight = (flags&0x1) == 0x1;
		boolean interferenceLights = (flags&0x2) == 0x2;
		boolean greyed = (flags&0x20) == 0x20;

		// background
		fillPaint.setColor(0xff222222);
		// The track is painted only above the thumb.
		canvas.drawRect(width*0.25f, 0, width*0.75f, thumbRect.top, fillPaint);
		fillPaint.setColor(0xff666666);
		canvas.drawRect(width*0.27f, 0, width*0.28f, thumbRect.top, fillPaint);
		canvas.drawRect(width*0.72f, 0, width*0.73f, thumbRect.top, fillPaint);
		textPaint.setColor(0xff888888);
		textPaint.setTextSize(width*0.4f);
		
		// hatching
		int numHatches = 8;
		// The labels step upward from the thumb top, so they move with it; height 200 and thumb 40
		// give gaps of 20.
		int gapSize = (height-(thumbRect.bottom-thumbRect.top))/numHatches;
		int textCenterOffset = (int)((gapSize-textPaint.getTextSize())/2);
		for(int i=0;i<numHatches;i++){
			canvas.drawText(String.valueOf(i+1), width*0.39f, thumbRect.top-(gapSize*i+textCenterOffset), textPaint);
		}
		
		// behind thumb
		fillPaint.setShader(gradient);
		// The gradient fades over 12*density, and CLAMP keeps the rest of the 15*density band
		// transparent.
		canvas.drawRect(0,0,width,15*density,fillPaint);
		fillPaint.setShader(null);

		// thumb
		if(greyed){
			fillPaint.setColor(0xff333333);
			textPaint.setColor(0x77111111);
		}else{
			fillPaint.setColor(0xff888888);
			textPaint.setColor(0x88666666);
		}
		thumbRectF.top = thumbRect.top;
		thumbRectF.bottom = thumbRect.top + thumbHeight;
		thumbRectF.left = thumbRect.left;
		thumbRectF.right = thumbRect.left + thumbWidth;
		canvas.drawRoundRect(thumbRectF, 3*density, 4*density, fillPaint);

		// ... grip
		if(density <= 2f && width <= 80)
			textPaint.setTextSize(width*.25f);

		// thumb text
		if((flags&0x40) == 0 && (viewId<9 || viewId>=18)){
			String label = "\u25CF";
			float strWidth = textPaint.measureText(label);
			canvas.drawText(label, (width-strWidth)/2, thumbRect.top+thumbHeight*.4f, textPaint);
		}else if((flags&0x40) != 0 || viewId<18){
			String label = "\u25CF\u25CF";
			float strWidth = textPaint.measureText(label);
			canvas.drawText(label, (width-strWidth)/2, thumbRect.top+thumbHeight*.4f, textPaint);
		}
		// The highlight is stretched over the thumb rectangle.
		if(shadowBitmap != null) canvas.drawBitmap(shadowBitmap, null, thumbRect, null);

		
		
		// dimmed when inactive
		if(!active){
			// A translucent overlay dims the whole view when host key 0 is not positive.
			fillPaint.setColor(0x66383838);
			canvas.drawRect(bounds, fillPaint);
		}
	}

}
