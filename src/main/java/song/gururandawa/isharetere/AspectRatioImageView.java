package song.gururandawa.isharetere;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The available space can
 * be capped by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView 
	extends ImageView {
	
	private final boolean widthBased;
	private final boolean heightBased;
	
	private final int relativeViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray aspectRatioImageViewAttributes = context.obtainStyledAttributes(attrs,  R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectResize is a bit set: 1 resizes on width, 2 resizes on height.
		this.widthBased 		= ((aspectRatioImageViewAttributes.getInt(R.styleable.AspectRatioImageView_aspectResize, 0) & 1) == 1);
		this.heightBased		= ((aspectRatioImageViewAttributes.getInt(R.styleable.AspectRatioImageView_aspectResize, 0) & 2) == 2);
		
		// -1 means no ancestor limit, and onMeasure skips the ancestor search.
		this.relativeViewId 	= aspectRatioImageViewAttributes.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, -1);
		// Both ratios default to 1.0. While both are 1 the ancestor limit is skipped, even if an
		// id is set.
		this.widthRatio			= aspectRatioImageViewAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio		= aspectRatioImageViewAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		aspectRatioImageViewAttributes.recycle();
	}

	/**
	 * Set the size of this view to the maximum possible while keeping the 
	 * aspect ratio of the bitmap or the aspect ratio specified by attributes. 
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode	= MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize	= MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode	= MeasureSpec.getMode(heightMeasureSpec);	
		int heightSpecSize	= MeasureSpec.getSize(heightMeasureSpec);

		/* Subtract the padding from the layout width and height, so that the size of this
		 * view will include the padding.
		 */
		
		int xPadding 			= this.getPaddingLeft() + this.getPaddingRight();
		int yPadding 			= this.getPaddingTop() + this.getPaddingBottom();
		// Available space excludes padding. Example: a 500 px spec with 10 px padding on each side
		// leaves 480.
		double fitAvailableWidth	= MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		double fitAvailableHeight	= MeasureSpec.getSize(heightMeasureSpec) - yPadding;
		
		/*
		 * Find the first parent having the view id and limit the available size
		 * by the given ratio of that parent's size.
		 */
		if(	this.relativeViewId != -1 && (
				this.widthRatio != 1 || this.heightRatio != 1) ){
			
			ViewParent parent = this.getParent();
			
			// The view root is not a View, so the search ends there.
			while(parent instanceof View){
				View parentView = (View) parent;
				
				if(parentView.getId() == this.relativeViewId){
					
					ViewGroup.LayoutParams parentParams	= parentView.getLayoutParams();
	
					if(parentParams != null){
						
						// An explicit layout size (>0) is preferred. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used instead.
						// Example: 600 wide, widthRatio 0.5, xPadding 20 gives a cap of 280.
						double parentWidth 	= parentParams.width > 0 ? parentParams.width : parentView.getMeasuredWidth();
						double widthCap = parentWidth * this.widthRatio - xPadding;
						
						double parentHeight 	= parentParams.height > 0 ? parentParams.height : parentView.getMeasuredHeight();
						double heightCap 	= parentHeight * this.heightRatio - yPadding;
						
						// The cap can only shrink the available size, and only a positive cap
						// applies.
						if(widthCap > 0 && fitAvailableWidth > widthCap){
							fitAvailableWidth = widthCap;
						}

						if(heightCap > 0 && fitAvailableHeight > heightCap){
							fitAvailableHeight = heightCap;
						}						
					}
					// The search stops at the first ancestor with the id, even when its
					// LayoutParams are null.
					break;
				}
				
				parent = parentView.getParent();
			}								
		}		
		
		// Get the image bounds
		Drawable d = this.getDrawable();
		
		if(d != null){
			
			if(this.widthBased	&& this.heightBased){
				
				double intrinsicWidth		= d.getIntrinsicWidth();
				double intrinsicHeight		= d.getIntrinsicHeight();
				
				// A drawable without an intrinsic size reports a non-positive value here, and
				// measuring then falls back to super.
				if(intrinsicWidth > 0 && intrinsicHeight > 0){
		
					// Scale by the smaller factor so that the image fits in both directions.
					double fitWidthFactor	= Math.abs(fitAvailableWidth / intrinsicWidth);
					double fitHeightFactor	= Math.abs(fitAvailableHeight / intrinsicHeight);
		
					// Example: 480x300 available, 200x100 image: factors 2.4 and 3.0, so 2.4 gives
					// 480x240 plus padding.
					double ratioMultiplier	= Math.min(fitWidthFactor, fitHeightFactor);
					
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					int fitWidthInt		= (int)(intrinsicWidth * ratioMultiplier + 0.5) + xPadding;
					int fitHeightInt	= (int)(intrinsicHeight * ratioMultiplier + 0.5) + yPadding;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(fitWidthInt, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(fitHeightInt, MeasureSpec.EXACTLY));
					return;
				}
			}else if(this.widthBased){
				
				double intrinsicWidth		= d.getIntrinsicWidth();
	
				if(intrinsicWidth > 0){
					// The width spec passes through unchanged and the height follows from the
					// available width. Example: 480 wide, 200x100 image gives 240 + yPadding.
					int fitHeightInt	= (int)(0.5 + fitAvailableWidth * d.getIntrinsicHeight() / intrinsicWidth) + yPadding;
					
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(fitHeightInt, MeasureSpec.EXACTLY));
					return;
				}
			}else if(this.heightBased){
				
				double intrinsicHeight		= d.getIntrinsicHeight();
	
				if(intrinsicHeight > 0){
					int fitWidthInt		= (int)(0.5 + fitAvailableHeight * d.getIntrinsicWidth() / intrinsicHeight) + xPadding;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(fitWidthInt, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}
		
		// Reached with no drawable, with neither flag set, or with an unknown intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
}
