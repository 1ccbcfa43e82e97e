/*
 * Draws a push button with an optional icon above a title strip and turns touches into state
 * changes that are reported to listeners. Layout attributes set the starting text, color, icon,
 * visibility and aspect. Sizes are worked out lazily in onDraw whenever the clip values are
 * negative, as setRenderer leaves them; that pass places the icon and fits the title. The title is
 * measured, shortened to fit, and drawn once into a cached bitmap that each title change clears.
 * Lockable buttons commit presses through delayed handler messages 0 and 1, and states above 1
 * start a 750 ms flashing loop driven by message 2048.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.slider.BaseDialSkin;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

@SuppressWarnings("deprecation")
public class TitledButton extends Button implements SkinHost{
	/**
	 * Where the icon is drawn; the src attribute first sets it at the bitmap's native size, and
	 * layout passes later move it.
	 */
	private Rect bitmapBounds; 
	/**
	 * Cached rendering of the title strip, drawn into titleBounds; setting it to null makes the
	 * next draw render it again.
	 */
	private Bitmap titleBitmap;
	/**
	 * Height-to-width ratio from the forcedAspect attribute; 0 means unset, e.g. 0.5 at density 2
	 * gives a preferred 160x80.
	 */
	private float forcedAspect;
	/**
	 * Y where the colored face ends and the title strip begins; it equals clipBottom when there is
	 * no text.
	 */
	private float textAreaHeight;
	int bitmapWidth, bitmapHeight;
	/**
	 * cachedButtonColor and lockColor memoize getLockColor so the scaled color is only recomputed
	 * after buttonColor changes.
	 */
	int group, buttonMode, cachedButtonColor, lockColor;
	/**
	 * moved marks a lockable press that slid out of bounds; modeChanged is bit 8 of getInt(68) and
	 * is cleared by getInt(66).
	 */
	private boolean moved, modeChanged;
	//UI defaults
	int inset = 3;
	/**
	 * Touch and bevel code reserve textPadding*1.8 = 18 px at the bottom for the title.
	 */
	int textPadding = 10;
	int baseWidth = 67, baseHeight = 40;	
	/**
	 * Per-character width buffer, reused and only reallocated when a longer text arrives.
	 */
	private float[] charWidths;
	/**
	 * A fillColor of -1 means none; otherwise it colors the pressed face and, faintly, the
	 * released one.
	 */
	int textWidth, fillColor = 0xffffffff;
	private ComponentRenderer renderer;
	private ShapeDrawable shapeDrawable ;
	private Rect titleBounds;

	public TitledButton(Context context){
		super(context);
		initAttributes(context, null);
	}

	public TitledButton(Context context, AttributeSet attrs){
		super(context, attrs);
		initAttributes(context, attrs);
	}

	
	/**
	 * Names are matched case-insensitively. A value that fails to parse leaves its field as it
	 * was, except isVisible and enabled, whose failures set enabled to false. Paints and the base
	 * size are set up after all attributes are read.
	 */
	private void initAttributes(Context context, AttributeSet attrs){
		super.initFromAttributes(attrs);
		this.context = context;
		if(attrs!=null){
			for(int i=0; i<attrs.getAttributeCount(); i++){
				if(attrs.getAttributeName(i).equalsIgnoreCase("forcedAspect")){
					try{forcedAspect = Float.valueOf(attrs.getAttributeValue(i));
					}catch(Exception e){}
				}
				else if(attrs.getAttributeName(i).equalsIgnoreCase("text")){
					try{this.text = attrs.getAttributeValue(i);
					}catch(Exception e){}
				}
				else if(attrs.getAttributeName(i).equalsIgnoreCase("isVisible")){
					try{
					this.visible = Boolean.valueOf(attrs.getAttributeValue(i));
					}catch(Exception e){enabled = false;}
				}
				else if(((AttributeSet) attrs).getAttributeName(i).equalsIgnoreCase("enabled")){
					try{this.enabled = Boolean.valueOf(attrs.getAttributeValue(i));
					}catch(Exception e){enabled = false;}
				}

				else if(attrs.getAttributeName(i).equalsIgnoreCase("button_bg")){
					// Parsed as hex without a prefix, e.g. "ff8800" gives 0xff8800; there is no
					// alpha byte, so onDraw ORs in 0xff000000.
					try{buttonColor = Integer.parseInt(attrs.getAttributeValue(i), 16);
					}catch(Exception e){}
				}
				else if(attrs.getAttributeName(i).equalsIgnoreCase("src")){
					try {
						imageResId = attrs.getAttributeResourceValue(i, -1);
						// With no resource id the previous image is kept; if image is null,
						// getWidth throws, the exception is caught and bitmapBounds stays unset.
						if(imageResId !=-1) image = BitmapFactory.decodeResource(getResources(), imageResId);
						bitmapWidth = image.getWidth();
						bitmapHeight = image.getHeight();
						bitmapBounds = new Rect(0, 0, bitmapWidth, bitmapHeight);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		try{	
			scale = 1;
			//noinspection SuspiciousNameCombination
			renderState = new MeasureHelper((int)(baseWidth*scale), (int)(baseHeight*scale));
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			// colors[6] is the enabled text color; setEnabled switches it to colors[1].
			textPaint.setColor(colors[6]);
			Typeface typeface = ObjectTunnel.getTypeface(this.context, 0);
			textPaint.setTypeface(typeface);
			gradientPaint = new Paint();
			strokePaint.setStrokeWidth(1);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Reserves 1.5 text sizes (1.75 at density <= 1) at the bottom for the title, then shrinks the
	 * icon to 5 px under that height, keeping its aspect ratio, and centers it. Example:
	 * clipBottom 100, text size 20, density 2 gives textAreaHeight 70; a 100x80 icon exceeds 65,
	 * so it becomes 65 tall and (int)(65*1.25) = 81 wide.
	 */
	private void layoutIcon(){
		try{
			if(text!=null&&text.length()>0){
				textAreaHeight =clipBottom-textPaint.getTextSize()*1.5f;
				if(density<=1) textAreaHeight =clipBottom-textPaint.getTextSize()*1.75f;
			}else textAreaHeight = clipBottom;		
			bitmapWidth = image.getWidth();
			bitmapHeight = image.getHeight();

			if(bitmapHeight>textAreaHeight -5){
				float f = (float)bitmapWidth/bitmapHeight;
				bitmapHeight = (int) (textAreaHeight -5);
				bitmapWidth = (int) (bitmapHeight*f);
			}		
			//TODO: reuse (if applicable)
			bitmapBounds = new Rect(0, 0, bitmapWidth, bitmapHeight);		
			bitmapBounds.left = (clipRight/2)-(bitmapWidth/2);
			bitmapBounds.right = bitmapBounds.left+bitmapWidth;
			// Centers within the face less 3 px, then shifts down 3 to match the face top at y=3;
			// with textAreaHeight 70 and height 65: (int)(33.5-32) = 1, plus 3 = 4.
			bitmapBounds.top=(int)((textAreaHeight -3)/2f-(bitmapHeight/2));
			bitmapBounds.top+=3;
			bitmapBounds.bottom=bitmapBounds.top+bitmapHeight;
			refresh();			
		}catch(Exception e){e.printStackTrace();}
	}
	private int getLockColor(){
		if(buttonColor == cachedButtonColor) return lockColor;
		cachedButtonColor = buttonColor;
		// Locked marker color is buttonColor scaled by 0.6.
		lockColor = DebugLog.scaleColor(buttonColor, 0.6f);
        return lockColor;
    }
		
	@Override
	public Object getObject(int query) {
		//title query
		if(query == 69) return text;
		return null;
	}

	@Override
	public void refreshState(int state, int buttonColor) {
		super.refreshState(state, buttonColor);
		applyState(this.state, -1);
	}

	public void select(){
		state = 1;
		selected = true;
		refresh();
	}
	
	@Override
	public void applyState(int value, int color){
		if(!enabled) return;
		state = value;//cache full range value
		remoteState = value;
		if(state>0){
			if(color == -1) buttonColor = fillColor != -1? fillColor : colors[9];
			else buttonColor = color;
			if(color==1) buttonColor = colors[9];
			else if(color ==0) buttonColor = colors[8];
			// The active image is shown only for state 1; flashing states swap images in
			// handleMessage2.
			if(state<2 && activeBitmap!=null&&inactiveBitmap!=null) this.setImageBitmap(activeBitmap);
			refresh();
		}else{
			if(activeBitmap!=null&&inactiveBitmap!=null) this.setImageBitmap(inactiveBitmap);
			setGroup(group);
			if(buttonMode>0) setButtonMode(buttonMode);			
		}
		
		if(state<=1){
			try{handler.removeMessages(2048);
			} catch (Exception e) {}
			try{pressed = false;
			} catch (Exception e) {return;}
		}

		try { 	
			//states above 1 make the button flash
			if(!(repeating = state>1)) return;
			toggled = true;
			if (handler == null) handler = new MultitouchComponent.MessageHandler();			
			Message msg = Message.obtain();
			msg.what = 2048;				
			// The hasMessages check keeps repeated calls from stacking a second flash loop.
			if (!handler.hasMessages(2048)) handler.sendMessageDelayed(msg, 750);
		} catch (Exception e) {}		
	}
	
	@Override
	protected void notifyListeners(int value) {
		if(!((toggleMode ||silent) && value == 0) ){
			if(toggleMode&&!toggleOn) value= 0;
			try {
				super.notifyListeners(value);
			}catch (Exception e){}
		}
	}

    public int getButtonMode () {
        return buttonMode;
    }

    public int getFillColor(){
		return fillColor;
	}
	
	@Override
	public float[] getPreferredSize() {
		if(forcedAspect !=0) return new float[]{80*density,80*density*forcedAspect, forcedAspect};
		return new float[]{80*density,60*density, 0.75f};
	}

	@Override
	public int getRemoteState() {
		return remoteState;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!visible) return;
		resetSizeIfChanged(marginX, marginY);
		// Clip values are -1 after setRenderer, so this block re-measures text area, renderer
		// size, icon bounds, bevel shape and title once per reset.
		if(clipRight<0||clipBottom<0){
			updateClip(canvas);
			if(text!=null&&text.length()>0){
				textAreaHeight = clipBottom-textPaint.getTextSize()*1.5f;
				if(density<=1) textAreaHeight =clipBottom-textPaint.getTextSize()*1.75f;
				textPaint.getTextSize();
			}else textAreaHeight =clipBottom;			
			if(renderer != null) renderer.setSize(clipRight, clipBottom, density);
			if(image != null){
				bitmapWidth = image.getWidth();
				bitmapHeight = image.getHeight();

				if(bitmapHeight>(textAreaHeight -5)){
					float f = (float)bitmapWidth/bitmapHeight;
					bitmapHeight = (int) (textAreaHeight -5);
					bitmapWidth = (int) (bitmapHeight*f);
				}

				// An existing bitmapBounds is reused and only its edges are moved.
				if (bitmapBounds == null) bitmapBounds = new Rect(0, 0, bitmapWidth, bitmapHeight);				
				bitmapBounds.left = clipRight/2-bitmapWidth/2;
				bitmapBounds.right = bitmapBounds.left+bitmapWidth;
				bitmapBounds.top=(int)((textAreaHeight -3)/2f-(bitmapHeight/2));
				bitmapBounds.top+=3;
				bitmapBounds.bottom=bitmapBounds.top+bitmapHeight;
			}
			if(style ==1){
				// Outer radii come in x,y pairs: top-left and top-right are 24x8, the others 8x8.
				RoundRectShape shape = new RoundRectShape(new float[]{24,8,24,8,8,8,8,8}, null, null);
				shapeDrawable = new BevelShapeDrawable(shape); 
				shapeDrawable.setBounds(2, 2, clipRight-2, (int)(clipBottom-textPadding*1.8f));
			}
			
			// When a remembered title differs in length from the displayed text (it was
			// shortened), the full title is fitted again to the new width.
			if(text != null&&title!=null&&title.length()!=text.length()) setTitleInternal(title);
			else if(text != null&&text.length()!=0) setTitleInternal(text);
		}
		// A renderer replaces the built-in styles entirely; only the edit frame is drawn over it.
		if(renderer != null) {renderer.draw(canvas); drawEditFrame(canvas);return;}

		canvas.save();

		try{
			if(style==0){	
				if(buttonColor !=-1){
					if(fillColor != -1 && getState() > 0) fillPaint.setColor(fillColor);
					else fillPaint.setColor(buttonColor|0xff000000);
				}else fillPaint.setColor(colors[getState() > 0? 9 : 8]);
				if(this.text!=null&&text.length()>0){

					canvas.drawRect(inset, 3, (clipRight-inset), textAreaHeight, fillPaint);
					if(fillColor != -1 && getState() == 0) {
						// Keeps an alpha of 0x23 for a faint released tint, e.g. white gives
						// 0x23ffffff.
						fillPaint.setColor(fillColor&0x23ffffff);
						canvas.drawRect(inset, 3, (clipRight-inset), textAreaHeight, fillPaint);
					}

					if(this.pressed && !selected && !toggleMode) {
						drawGradientEdges(canvas, inset, 3, (clipRight-inset), textAreaHeight);
					}
					// The title bitmap is rendered lazily here, after any title setter has cleared
					// it.
					if(this.text !=null&&titleBitmap==null) titleBitmap = renderTitleBitmap();
					if(titleBitmap!=null)canvas.drawBitmap(titleBitmap, null, titleBounds, null);
					if(image != null) canvas.drawBitmap(image, null, bitmapBounds, null);
				}else{
					canvas.drawRect(inset, 3, (clipRight-inset), (clipBottom-3), fillPaint);
					if(this.pressed && !selected && !toggleMode) {
						drawGradientEdges(canvas, inset, 3, (clipRight-inset), (clipBottom-3));
					}				
					if(image != null) canvas.drawBitmap(image, null, bitmapBounds, null);
				}

				if(lockable){
					// When buttonColor equals colors[3] ignoring alpha, a selected marker uses
					// colors[0] instead so it stays visible against the face.
					int suppress = (buttonColor&0x00ffffff)==(colors[3]&0x00ffffff) ? 1 : 0;
					fillPaint.setColor((selected? colors[suppress>0? 0 : 3] : getLockColor()) |0xff000000);
					// Marker size grows with density and with screens wider than 1280 px.
					if(density<=1) canvas.drawRect(inset*2.5f, inset*2.3f, inset*4.5f, inset*4.3f, fillPaint);
					else if(screenWidth>1280) canvas.drawRect(inset*2.5f, inset*2.3f, inset*6, inset*5.4f, fillPaint);
					else canvas.drawRect(inset*2.5f, inset*2.3f, inset*5, inset*4.7f, fillPaint);
				}
			}else if(style == 1){
				shapeDrawable.getPaint().setColor(colors[8]);
				shapeDrawable.draw(canvas);
				fillPaint.setColor(colors[9]);
				canvas.drawRect((clipRight/2)-8, 7, (clipRight/2)+8f, 13, fillPaint);
				if(this.text != null&&text.length()>0) canvas.drawText(text, (clipRight/2)-textWidth/2, clipBottom-5, textPaint);
			}
			drawEditFrame(canvas);

		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public void setButtonColor(int color) {
		// Ignored while disabled or when the color is unchanged, which avoids a redundant refresh.
		if(enabled && color != buttonColor) {
			buttonColor = color;
			refresh();
		}
	}

	@Override
	public void setButtonMode (int mode) {
        modeChanged = true;
        buttonMode = mode;
		if(buttonMode ==0){
			buttonMode = 32;
			setGroup(group);
		}
		else{
			switch (mode) {
				case 32:
					setGroup(group);
					break;
				case 33:
					buttonColor = DebugLog.scaleColor(colors[3], 0.8f);
					break;
				case 34:
				case 36:
				case 37:
					buttonColor = 0xa0a0a0;
					break;
				case 35:
				case 38:
				case 39:
					buttonColor = 0x737373;
					break;
				case 40:
				case 41:
					buttonColor = DebugLog.scaleColor(colors[0], 1.7f);
					break;
				case 42:
					buttonColor = DebugLog.scaleColor(colors[0], 1.9f);
					break;
				default:
					break;
			}
		}
		refresh();
	}

	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		try{
			// Disabled buttons use colors[1] for text and face; re-enabling restores only the
			// group color.
			textPaint.setColor(enabled ? colors[6] : colors[1]);
		}catch(Exception e){}
		if(!enabled){ 
			buttonColor = colors[1];
		}else setGroup(group);
	}

	@Override
	public void setFillColor(int fillColor){
		this.fillColor = fillColor;
	}

	@Override
	public void setGroup(int group) {
		this.group= group;
		switch(group&0xf) {
			case 0:
				buttonColor = colors[8];
				break;
			case 1:
				buttonColor = 0x838383;
				break;
			case 2:
				buttonColor = 0xb0b0b0;
				break;
			case 3:
				buttonColor = 0x686868;
		}
		refresh();
	}
	
	@Override
	public void setImageResource(int resourceID) {
		try{
			this.imageResId = resourceID;
			if(!enabled) return;
			if(resourceID == -2) image = ObjectTunnel.recordBitmap;
			else if(resourceID!=-1) image = BitmapFactory.decodeResource(getResources(), resourceID);
			else image = null;
			if(image!=null) layoutIcon();
		}catch(Exception e){}
	}
	
	@Override
	public void setLockable(boolean yes){
		lockable = yes;
		// Lockable presses depend on delayed handler messages, so a handler must exist.
		if(lockable&&handler==null) handler = new MultitouchComponent.MessageHandler();
		refresh();
	}
	
	@Override
	public void setParentID(int parent) {
		this.parentId = parent;		
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer){
		this.renderer = renderer;
		// Negative clip values make the next onDraw re-measure and size the renderer.
		clipBottom = clipRight =-1;
		boolean isDialSkin = this.renderer instanceof BaseDialSkin;
	}
	
	@Override
	public void setState(int value) {
		if(toggleMode && value == 0) return;
		if(value == 1){
			if(toggleMode) toggleOn = !toggleOn;
			if((toggleMode) && !toggleOn) value= 0;
		}
		if(!enabled) return;
		if(toggleMode) {
			if(value == 1){
				buttonColor = fillColor == -1 ? colors[9] : fillColor;
			}else{
				setGroup(group);
			}
		}
		else pressed = value == 1;
		state = value;
		refresh();
	}

	@Override
	public void setTitle(String title) {
		if (title != null && title.length()!=0) {
			if (image == null) {
				//always remember set title
				this.title = title;
				setTitleInternal(title);
			} 
		} else {
			this.title = null;
			text = null;
			if (image != null) {			
				bitmapBounds.top = (int) ((textAreaHeight-3)/2f-(bitmapHeight/2));
				bitmapBounds.bottom = bitmapBounds.top + bitmapHeight;
			}
			titleBitmap = null;
			refresh();
		}
	}

	/**
	 * Text size is clipBottom/4 (4.4 at density <= 1), or /5 with typeface 3 when the first
	 * encoded byte is 0xef. Over-wide text drops trailing characters and recurses. Example:
	 * clipRight 100, widths 20,20,20,30,20,20 (sum 130): removing index 5 gives 110, removing
	 * index 4 gives 90 < 100, so the first 4 characters are kept.
	 */
	public void setTitleInternal(String title) {
		text = title;
		try{			
			textWidth =0;
			if(charWidths == null||charWidths.length < text.length()) charWidths = new float[text.length()];
			float roughSize = 4;
			if(text.length()>0&&((int)(text.getBytes())[0]&0xff) == 0xef){
				textPaint.setTypeface(ObjectTunnel.getTypeface(context, 3));
				roughSize = 5;
			}
			if(density>1)textPaint.setTextSize(clipBottom/roughSize);
			else textPaint.setTextSize(clipBottom/(roughSize+.4f));			
			textPaint.getTextWidths(text, charWidths);
			for(int i=0; i<text.length(); i++) textWidth+=charWidths[i];
			//shorten the title until it fits the width
			if(clipRight>0 && textWidth > clipRight) for(int i=text.length()-1; i>0; i--){
				textWidth-=charWidths[i];
				if(textWidth < clipRight) {
					setTitleInternal(text.substring(0, i));
					return;
				}
			}
			textAreaHeight =clipBottom-textPaint.getTextSize()*1.5f;
			if(density<=1) textAreaHeight =clipBottom-textPaint.getTextSize()*1.75f;
			textPaint.getTextSize();
			
			if(image!=null){
				// The 3 px shift matches the face top only while a title is shown.
				bitmapBounds.top = (int) ((textAreaHeight -3)/2f-(bitmapHeight/2)) + (text!=null&&text.length()>0? 3 : 0);
				bitmapBounds.bottom = bitmapBounds.top + bitmapHeight;
			}
			// Clearing the cached bitmap makes onDraw render the new title.
			titleBitmap =null;			
		}catch(Exception e){}
		refresh();
	}
	public boolean isLockable(){return lockable;}

	/**
	 * Falls back to width 20 and a 15..20 strip when unmeasured. The bitmap covers only the strip
	 * below textAreaHeight. The baseline is height - (height - size)/1.4, e.g. strip 30 and size
	 * 20 give about 22.9.
	 */
	private Bitmap renderTitleBitmap() {
        if(clipRight<=0) clipRight=20;
        if(clipBottom<=textAreaHeight ||clipBottom<=0){
            textAreaHeight =15;
            clipBottom =20;
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, clipRight),
		        (int) Math.max(1.f, (clipBottom- textAreaHeight)), Bitmap.Config.ARGB_8888); //RGB + alpha
		Canvas canvas = new Canvas(b);
		textWidth = 0;
		if(charWidths == null||charWidths.length < text.length()) charWidths = new float[text.length()];
		if(density>1) textPaint.setTextSize(clipBottom/4f);
		else textPaint.setTextSize(clipBottom/4.4f);
		textPaint.getTextWidths(text, charWidths);
		for (int i = 0; i < text.length(); i++) textWidth += charWidths[i];
		canvas.drawText(text, (clipRight/2)-textWidth/2, b.getHeight()-((b.getHeight()-textPaint.getTextSize())/1.4f), textPaint);

		// titleBounds is reused and positioned from textAreaHeight down.
		if(titleBounds==null) titleBounds = new Rect(0, (int)(textAreaHeight), b.getWidth(), (int)(textAreaHeight)+b.getHeight()); 
		else titleBounds.set(0, (int)(textAreaHeight), b.getWidth(), (int)(textAreaHeight)+b.getHeight());
		return b;
	}

	@Override
	public void setImageBitmap(Bitmap ico){
		this.image = ico;
		layoutIcon();
	}

	public void release(){
		if(!lockable) return;
		try{
			handler.removeMessages(0);
			handler.removeMessages(1);
			if(getState() == 0) return;
			setState(0);
			selected = false;
			notifyListeners(0);
			refresh();
		}catch(Exception e){}
	}

	public void setIconAndTitle(int icon, String title) {
		if(icon == -1) setImageResource(icon);
		setTitle(title);
		if(icon!=-1) setImageResource(icon);
	}

	/**
	 * Fills the shape with a horizontal gradient from black at x=-100 to colors[8] at x=40,
	 * clamped outside that range, then outlines it in 1.5 px black.
	 */
	private class BevelShapeDrawable extends ShapeDrawable{
		private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private LinearGradient fillGradient = new LinearGradient(-100, 0, 40, 0, 
				0xff000000, colors[8], Shader.TileMode.CLAMP);

		private BevelShapeDrawable(Shape shape) {
			super(shape);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(0xff000000);
			strokePaint.setStrokeWidth(1.5f);
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			paint.setShader(fillGradient);
			shape.draw(canvas, paint);
			shape.draw(canvas, strokePaint);			
		}
	}

	@Override
	public boolean onTouch2(MotionEvent ev, int pointer) {
		int action = ev.getAction()&MotionEvent.ACTION_MASK;
		if(!enabled||!visible) return false;

		int x = (int) (ev.getX(pointer)-dataOffset[0]);
		int y = (int) (ev.getY(pointer)-dataOffset[1]);
		if(action ==MotionEvent.ACTION_MOVE){
			if(!lockable||selected||!pressed) return false;
			//sliding out of the button locks it
			if(x < inset || x > clipRight - inset || y < inset || y>(text!=null&&text.length()>0? clipBottom-textPadding*1.8f : clipBottom-inset)){
				moved = true;
				handler.removeMessages(0);
				handler.removeMessages(1);
				selected = true;
				notifyListeners(273);
				refresh();				
			}
			return true;
		}
		boolean isDown = TouchHelper.isPointerDown(ev, pointer);
		if(lockable){
			if(isDown){
				moved = false;
				handler.removeMessages(0);
				handler.removeMessages(1);
				//double tap locks the button
				if(System.currentTimeMillis() - lastClickTime < 250L && !selected){
					lastClickTime = System.currentTimeMillis();
					selected = true;
					setState(1);
					notifyListeners(17);
					return true;
				}else if(selected){
					selected = false;
					setState(0);
					notifyListeners(16);			
				}else{
					pressed = true;
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessageDelayed(msg, 250);
				}
				lastClickTime = System.currentTimeMillis();
			}else if(System.currentTimeMillis() - lastClickTime > 200){
				handler.removeMessages(0);
				handler.removeMessages(1);
				if(getState() == 0) {
					pressed = false;
					return true;
				}
				// After a slide-out, lifting below the face keeps the lock.
				if(moved && (y>(text!=null&&text.length()>0? clipBottom-textPadding*1.8f : clipBottom-inset))){
					pressed = false;
					return true;
				}				
				setState(0);
				selected = false;
				notifyListeners(0);
			}else {
				// A quick tap schedules the release 250 ms later, so a following down can still
				// count as a double tap.
				if(selected) return true;
				Message msg = Message.obtain();
				msg.what = 0;
				handler.sendMessageDelayed(msg, 250);
			}
			return true;
		}else{
			int value = isDown ? 1 : 0;
			setState(value);
			notifyListeners(value);
			return true;
		}
	}

	@Override
	protected void handleMessage2(Message msg) {
		try{
            if (msg.what<=1){
                if(msg.what == getState()) return;
                setState(msg.what);
                notifyListeners(msg.what);
            }else if(msg.what == 2048){
                toggled = !toggled;
                if(toggled){
                    buttonColor = colors[9];
                    if(activeBitmap!=null) this.setImageBitmap(activeBitmap);
                }else{
                    if(activeBitmap!=null&&inactiveBitmap!=null) this.setImageBitmap(inactiveBitmap);
                    setGroup(group);
                    if(buttonMode >0) setButtonMode(buttonMode);
                }
                refresh();
                Message m = Message.obtain();
                m.what = 2048;
                handler.sendMessageDelayed(m, 750);
            }
        }catch(Exception e){}
	}

	/**
	 * Paints four gradient bands around the face: above y1, 2 px below y2, from x2 to clipRight,
	 * and from 0 to x1.
	 */
	private void drawGradientEdges(Canvas canvas,int x1, int y1, int x2, float y2) {
		try{
			if(!enabled) return;
			LinearGradient gradient = new LinearGradient(0, 0, 0, 3, 
					colors[0], 0xffffffff, Shader.TileMode.CLAMP);
			gradientPaint.setShader(gradient);
			canvas.drawRect(inset, 0, (clipRight-inset), y1, gradientPaint);
			gradient = new LinearGradient(0, y2, 0, y2+2, 
					colors[6], colors[0], Shader.TileMode.CLAMP);
			gradientPaint.setShader(gradient);
			canvas.drawRect(inset, y2, (clipRight-inset), y2+2, gradientPaint);
			gradient = new LinearGradient(x2, 0, x2+2, 0, 
					colors[6], colors[0], Shader.TileMode.CLAMP);
			gradientPaint.setShader(gradient);
			canvas.drawRect(x2, inset, clipRight, y2, gradientPaint);
			gradient = new LinearGradient(0, 0, x1, 0, 
					colors[0], 0xffffffff, Shader.TileMode.CLAMP);
			gradientPaint.setShader(gradient);
			canvas.drawRect(0, inset, x1, y2, gradientPaint);
		}catch(Exception e){}
	}
	
	@Override
	public int getInt(int query) {
		if(query == 64) return state;
		if(query == 65) return remoteState;
		if(query == 68){
			return (lockable ? 1 : 0)|(selected ? 2 : 0)|(pressed ? 4 : 0)|(modeChanged ? 8 : 0)|(remoteState == 2&&toggled ? 16: 0);
		}
		else if (query == 67) return group;
		else if (query == 66) {modeChanged = false; return buttonMode;}
		else if (query == 0) return enabled ? 1 : 0; 
		else if (query == 1) return imageResId; 
		else if (query == 208) return getId(); 
		return -1;
	}
}
