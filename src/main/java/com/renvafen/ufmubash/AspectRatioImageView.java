/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads a flag
 * mask, an optional ancestor id and two ratios from XML attributes into final fields, and
 * onMeasure uses them on every pass. onMeasure starts from the spec sizes minus padding and may
 * shrink them to a fraction of a matching ancestor. It then builds EXACTLY specs that keep the
 * drawable's width-to-height ratio and hands them to ImageView's measurement. A missing drawable,
 * no flag bit, or a non-positive intrinsic size falls back to default measuring.
 */
package com.renvafen.ufmubash;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView{
	 private final boolean scaleByWidth;
	 private final boolean scaleByHeight;
	 private final int relativeToId;
	 /**
	  * Fractions of the referenced ancestor's size; both default to 1.0, and the ancestor limit
	  * only applies when at least one differs from 1.0.
	  */
	 private final double widthRatio;
	 private final double heightRatio;
	 public AspectRatioImageView(Context context, AttributeSet attrs)
	 {
		 this(context, attrs, 0);
	 }
	
	 public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	 {
		 super(context, attrs, defStyle);
		 // defStyle is passed as the default style attribute, and the array must be recycled once
		 // every value has been read.
		 TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		 // The flags attribute is a bit mask: bit 1 scales by width, bit 2 by height, and both set
		 // fits inside both limits.
		 this.scaleByWidth = ((0x1 & attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0)) == 1);
		 this.scaleByHeight = ((0x2 & attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0)) == 2);
		 // View.NO_ID means no ancestor is used as the reference.
		 this.relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		 this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		 this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		 attributes.recycle();
	 }
	
	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	 {
		 ViewParent parent = null;
		 ViewGroup.LayoutParams layoutParams = null;
		
		 int horizontalPadding = getPaddingLeft() + getPaddingRight();
		 int verticalPadding = getPaddingTop() + getPaddingBottom();
		 // MeasureSpec.getSize ignores the mode, so an UNSPECIFIED spec contributes whatever size
		 // it carries; if padding exceeds the size the result is negative.
		 double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		 double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		 // Limit the available size to a fraction of the ancestor with relativeToId
		 if ((this.relativeToId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
			 for (parent = getParent(); parent instanceof View; parent = parent.getParent())
			 {
				 // Walks up the parent views until the first one whose id matches; only that
				 // ancestor limits the size. The root view's parent is not a view, so the walk ends
				 // there.
				 if (((View)parent).getId() != this.relativeToId)
					 continue;
				
				 layoutParams = ((View)parent).getLayoutParams();
				 if (layoutParams != null)
				 {
					 // Example: widthRatio 0.5, a layout width of 600 and 20 px of padding give
					 // 280. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back to the ancestor's
					 // last measured size.
					 double maxWidth = this.widthRatio * (layoutParams.width > 0 ? layoutParams.width : ((View)parent).getMeasuredWidth()) - horizontalPadding;
					
					 double maxHeight;
					 if (layoutParams.height > 0)
						 maxHeight = this.heightRatio * layoutParams.height - verticalPadding;
					 else
						 maxHeight = this.heightRatio * ((View)parent).getMeasuredHeight() - verticalPadding;
					 // The ancestor limit only shrinks, never grows, and a non-positive limit,
					 // such as from an unmeasured ancestor, is ignored.
					 if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
						 availableWidth = maxWidth;
					 if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
						 availableHeight = maxHeight;
				 }
				 break;
			 }
		 Drawable drawable = getDrawable();
		 if (drawable != null)
			 if ((this.scaleByWidth) && (this.scaleByHeight))
			 {
				 double drawableWidth = drawable.getIntrinsicWidth();
				 double drawableHeight = drawable.getIntrinsicHeight();
				 if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D))
				 {
					 // Fits inside both limits. Example: 300x400 available and a 100x200 drawable
					 // give scales 3 and 2, so 2 wins and the content is 200x400 plus padding;
					 // Math.abs keeps the scale non-negative.
					 double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
					 // Adding 0.5 rounds to the nearest pixel before the padding is added back.
					 super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + scale * drawableWidth) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(0.5D + scale * drawableHeight) + verticalPadding, View.MeasureSpec.EXACTLY));
				 }
				 else
				 {
					 // Drawables without an intrinsic size report -1 and get default measuring.
					 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				 }
			 }
			 else if (this.scaleByWidth)
			 {
				 double drawableWidth = drawable.getIntrinsicWidth();
				 if (drawableWidth > 0.0D)
					 super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(0.5D + availableWidth * drawable.getIntrinsicHeight() / drawableWidth) + verticalPadding, View.MeasureSpec.EXACTLY));
				 else
					 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			 }
			 else if (this.scaleByHeight)
			 {
				 double drawableHeight = drawable.getIntrinsicHeight();
				 if (drawableHeight > 0.0D)
					 super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + availableHeight * drawable.getIntrinsicWidth() / drawableHeight) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
				 else
					 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			 }
			 else
			 {
				 // No flag bit is set, so the view measures like a plain ImageView.
				 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			 }
		 else
			 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	 }
}
