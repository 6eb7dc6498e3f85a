/*
 * Draws a strip of sixteen lettered tabs for a ViewPager, four tab widths to the view, with a
 * green bar under the current position and dark fades at both edges. setViewPager must run first:
 * it registers this view as the pager's listener, and onPageScrolled then feeds in page and
 * offset. visualPosition turns that position into a strip shift, and both tabX in drawing and the
 * tap-to-page math in onTouchEvent use it. A tap on a tab selects its page through the pager.
 */
package se.garsarel.pegs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class BankIndicator extends View implements ViewPager.OnPageChangeListener
{
    private ViewPager pager = null;
    /**
     * These hold the last page index and fractional scroll offset reported by the pager; together
     * they are the position the strip follows.
     */
    private int page = 0;
    private float offset = 0;
    private Bitmap[] tabBitmaps = new Bitmap[16];

    private final Paint textPaint = new Paint();
    private final Paint edgePaint;

    /**
     * Returns the left edge of a page's tab in pixels, one tab being a quarter of the width; a
     * fractional page gives a position between tabs.
     */
    private float tabX(float page_)
    {
        return (visualPosition() + page_) * getWidth() / 4;
    }

    /**
     * Returns the strip shift in tab widths. Between 1.5 and 13.5 the current tab stays 1.5 tabs
     * in, which centres it in the four slots: page 5 at offset 0 gives -3.5, so tabX(5) is 1.5 tab
     * widths. Below 1.5 the strip stays put with page 0 leftmost. Above 13.5 it stops at -12, so
     * pages 12 to 15 fill the view.
     */
    private float visualPosition()
    {
        float pageHere = page + offset;
        return pageHere < 1.5f     ? 0
             :      pageHere > 13.5f ? -12
             :      1.5f - pageHere;
    }

    public final void onPageSelected(int page_)
    {
        invalidate();
    }

    public final void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Stores the position on every frame of a swipe, so the bar and the strip move with the
     * finger.
     */
    public final void onPageScrolled(int page_, float offset_, int offsetPixels)
    {
        page = page_;
        offset = offset_;
        invalidate();
    }

    public final void setViewPager(ViewPager pager)
    {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        // Starts from the pager's current item, since no scroll callback has arrived yet.
        page = pager.getCurrentItem();
        offset = 0;
        invalidate();
    }

    public BankIndicator(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        tabBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_a_selected);
        tabBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_b_selected);
        tabBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_c_selected);
        tabBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_d_selected);
        tabBitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_a_selected);
        tabBitmaps[5] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_b_selected);
        tabBitmaps[6] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_c_selected);
        tabBitmaps[7] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_d_selected);
        tabBitmaps[8] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_i_selected);
        tabBitmaps[9] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_j_selected);
        tabBitmaps[10] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_k_selected);
        tabBitmaps[11] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_l_selected);
        tabBitmaps[12] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_i_selected);
        tabBitmaps[13] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_j_selected);
        tabBitmaps[14] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_k_selected);
        tabBitmaps[15] = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_group_l_selected);

        edgePaint = new Paint();
        edgePaint.setAntiAlias(true);
        edgePaint.setStyle(Paint.Style.FILL);

        setFocusable(false);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float iw = tabBitmaps[0].getWidth();
        float ih = tabBitmaps[0].getHeight();
        float width = getWidth();
        float height = getHeight();

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xffcccccc);
        textPaint.setTextSize(ih * 0.8f);

        float tabWidth = width/4;

        // The loop variable hides the page field; after the loop, page means the field again.
        for (int page = 0; page < 16; page++)
        {
            float x = tabX(page);
            // The icon's right edge sits at 0.55 of the tab width and its top at 0.2 icon heights;
            // the letter, A to P by index, follows at 0.6 of the tab width.
            canvas.drawBitmap(tabBitmaps[page], x + tabWidth * 0.55f - iw, ih * 0.2f, textPaint);

            String str = "" + ((char) ('A' + page));
            canvas.drawText(str, x + tabWidth * 0.6f, ih * 1.1f, textPaint);
        }

        // Black fades over 0.2 icon widths at each side, so tabs slide out of view softly.
        edgePaint.setShader(new LinearGradient(0, 0, iw * 0.2f, 0, 0xff000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, iw * 0.2f, height, edgePaint);
        edgePaint.setShader(new LinearGradient(width - iw * 0.2f, 0, width, 0, 0x00000000, 0xff000000, Shader.TileMode.CLAMP));
        canvas.drawRect(width - iw * 0.2f, 0, width, height, edgePaint);

        textPaint.setColor(0xff84cd23);
        // The bar spans one tab at the fractional scroll position, over the bottom 8% of the
        // height.
        float x = tabX(page + offset);
        canvas.drawRect(x, getHeight() * 0.92f, x + tabWidth, getHeight(), textPaint);
    }

    protected void onMeasure(int width, int height)
    {
        int widthMode = MeasureSpec.getMode(width);
        int widthSize = MeasureSpec.getSize(width);
        // The width must be given exactly; any other mode throws.
        if (widthMode != MeasureSpec.EXACTLY) throw new IllegalStateException();

        int heightMode = MeasureSpec.getMode(height);
        int heightSize = MeasureSpec.getSize(height);

        // Without an exact height, the view takes 1.5 icon heights in integer math: 48 gives 72,
        // and 33 gives 49.
        setMeasuredDimension(widthSize,
                (int) ((heightMode == MeasureSpec.EXACTLY) ? heightSize : tabBitmaps[0].getHeight() * 3/2));
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = true;
        // Down is consumed so that the matching up arrives here. Only up changes the page; other
        // actions go to View.
        if (event.getAction() != MotionEvent.ACTION_DOWN) if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Inverts tabX: with width 400 and shift -3.5, x = 150 gives 150*4/400 + 3.5 = 5, so
            // page 5. The pager must already have been set by setViewPager.
            int page_ = (int) FloatMath.floor(event.getX() * 4 / getWidth() - visualPosition());
            pager.setCurrentItem(page_);
        }
        else result = super.onTouchEvent(event);

        return result;
    }
}
