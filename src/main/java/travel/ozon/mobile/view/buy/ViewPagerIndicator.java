/*
 * A row of dots for a pager: setDotsCount builds one ImageView per page, and selectPage repaints
 * them so only the given position uses the selected drawable. Both methods share the dots array
 * and dotsCount, so setDotsCount must run before selectPage.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;

public class ViewPagerIndicator extends LinearLayout {

  private LinearLayout contentView;
  private int dotsCount;
  private Context context;
  private ImageView[] dots;

  public ViewPagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public ViewPagerIndicator(Context context) {
    super(context);
    init(context);
  }

  public void setDotsCount(int dotsCount) {
    this.dotsCount = dotsCount;
    // Dots are built only for two or more pages, and every dot shares one params object with a 5
    // dp left margin.
    if (dotsCount > 1) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      int dotMargin = CommonUtils.dpToPx(context, 5);
      params.setMargins(dotMargin, 0, 0, 0);
      dots = new ImageView[dotsCount];
      for (int i = 0; i < dotsCount; i++) {
        dots[i] = new ImageView(context);
        this.contentView.addView(dots[i]);
        dots[i].setLayoutParams(params);
      }
      selectPage(0);
    }
  }

  private void init(Context context) {
    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    // With attachToRoot true, inflate returns the indicator itself, so contentView is this view
    // and the dots are its direct children.
    contentView = (LinearLayout) mInflater.inflate(R.layout.view_dots_indicator, this, true);
  }

  public void selectPage(int position) {
    // Clears all children, including the inflated layout's, then re-adds the dots in order. For 3
    // dots and position 1 the row reads empty, selected, empty.
    this.removeAllViews();
    for (int i = 0; i < dotsCount; i++) {
      if (i != position) {
        dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
      } else {
        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
      }
      this.addView(dots[i]);
    }
    this.invalidate();
  }
}
