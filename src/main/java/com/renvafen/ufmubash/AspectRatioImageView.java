package com.renvafen.ufmubash;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to keep the drawable's aspect ratio, optionally capped to a fraction of a named
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView{
	 private final boolean scaleByWidth;
	 private final boolean scaleByHeight;
	 private final int relativeToId;
	 private final double widthRatio;
	 private final double heightRatio;
	 public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet)
	 {
		 this(paramContext, paramAttributeSet, 0);
	 }
	
	 public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
	 {
		 super(paramContext, paramAttributeSet, paramInt);
		 TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, Styleables.AspectRatioImageViewStyleable.AspectRatioImageView, paramInt, 0);
		 // Attribute 0 is a bit mask: bit 1 scales by width, bit 2 by height, and both set fits
		 // inside both limits.
		 this.scaleByWidth = ((0x1 & localTypedArray.getInt(0, 0)) == 1);
		 this.scaleByHeight = ((0x2 & localTypedArray.getInt(0, 0)) == 2);
		 // -1 means no ancestor is used as the reference.
		 this.relativeToId = localTypedArray.getResourceId(2, -1);
		 this.widthRatio = localTypedArray.getFloat(3, 1.0f);
		 this.heightRatio = localTypedArray.getFloat(1, 1.0f);
		 localTypedArray.recycle();
	 }
	
	 @Override
	 protected void onMeasure(int paramInt1, int paramInt2)
	 {
		 ViewParent localViewParent = null;
		 ViewGroup.LayoutParams localLayoutParams = null;
		
		 View.MeasureSpec.getMode(paramInt1);
		 View.MeasureSpec.getMode(paramInt2);
		 View.MeasureSpec.getSize(paramInt1);
		 View.MeasureSpec.getSize(paramInt2);
		
		 int i = getPaddingLeft() + getPaddingRight();
		 int j = getPaddingTop() + getPaddingBottom();
		 double d1 = View.MeasureSpec.getSize(paramInt1) - i;
		 // Available content size, with padding taken off both axes.
		 double d2 = View.MeasureSpec.getSize(paramInt2) - j;
		 // Limit the available size to a fraction of the ancestor with relativeToId
		 if ((this.relativeToId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
			 for (localViewParent = getParent(); localViewParent instanceof View; localViewParent = localViewParent.getParent())
			 {
				 // Walks up the parent views until the first one whose id matches; only that
				 // ancestor limits the size. The root view's parent is not a view, so the walk ends
				 // there.
				 if (((View)localViewParent).getId() != this.relativeToId)
					 continue;
				
				 localLayoutParams = ((View)localViewParent).getLayoutParams();
				 if (localLayoutParams != null)
				 {
					 // A fixed layout width wins over the measured width, since MATCH_PARENT and
					 // WRAP_CONTENT are not positive. For example, ratio 0.5 of an ancestor 800
					 // wide with 20 padding gives 380.
					 double d3 = this.widthRatio * (localLayoutParams.width > 0 ? localLayoutParams.width : ((View)localViewParent).getMeasuredWidth()) - i;
					
					 double d4;
					 if (localLayoutParams.height > 0)
						 d4 = this.heightRatio * localLayoutParams.height - j;
					 else
						 d4 = this.heightRatio * ((View)localViewParent).getMeasuredHeight() - j;
					 // The limit only shrinks the available size, and a value of zero or less is
					 // ignored.
					 if ((d3 > 0.0D) && (d1 > d3))
						 d1 = d3;
					 if ((d4 > 0.0D) && (d2 > d4))
						 d2 = d4;
				 }
				 // Stops at the first match even when it has no layout params.
				 break;
			 }
		 Drawable localDrawable = getDrawable();
		 double d5;
		 double d6;
		 if (localDrawable != null)
			 if ((this.scaleByWidth) && (this.scaleByHeight))
			 {
				 d5 = localDrawable.getIntrinsicWidth();
				 d6 = localDrawable.getIntrinsicHeight();
				 // Drawables with no intrinsic size, such as plain colours, report -1, so they
				 // fall back to the default measure.
				 if ((d5 > 0.0D) && (d6 > 0.0D))
				 {
					 // Uses the smaller scale so the image fits both limits. For example, 400x300
					 // available for a 200x100 image gives min(2, 3) = 2, so the view is 400x200.
					 double d7 = Math.min(Math.abs(d1 / d5), Math.abs(d2 / d6));
					 // 1073741824 is MeasureSpec.EXACTLY; adding 0.5 rounds to the nearest pixel
					 // before the padding is added back.
					 super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + d7 * d5) + i, 1073741824), View.MeasureSpec.makeMeasureSpec((int)(0.5D + d7 * d6) + j, 1073741824));
				 }
				 else
				 {
					 super.onMeasure(paramInt1, paramInt2);
				 }
			 }
			 else if (this.scaleByWidth)
			 {
				 d5 = localDrawable.getIntrinsicWidth();
				 if (d5 > 0.0D)
					 super.onMeasure(paramInt1, View.MeasureSpec.makeMeasureSpec((int)(0.5D + d1 * localDrawable.getIntrinsicHeight() / d5) + j, 1073741824));
				 else
					 super.onMeasure(paramInt1, paramInt2);
			 }
			 else if (this.scaleByHeight)
			 {
				 d5 = localDrawable.getIntrinsicHeight();
				 if (d5 > 0.0D)
					 super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(0.5D + d2 * localDrawable.getIntrinsicWidth() / d5) + i, 1073741824), paramInt2);
				 else
					 super.onMeasure(paramInt1, paramInt2);
			 }
			 else
			 {
				 super.onMeasure(paramInt1, paramInt2);
			 }
		 else
			 super.onMeasure(paramInt1, paramInt2);
	 }
}
