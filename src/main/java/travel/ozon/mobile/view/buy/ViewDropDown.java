/*
 * A clickable row with a title, an optional left icon and an info text that each click on the row
 * shows or hides. The open state lives in isViewOpened, which openDescription and closeDescription
 * update together with the info text's visibility. The setters and hide methods only restyle the
 * inflated children.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import travel.ozon.mobile.R;

public class ViewDropDown extends LinearLayout implements View.OnClickListener {

  private TextView txtInfo;
  private TextView txtTitle;
  private ImageView imgArrow;
  private ImageView leftView;
  /**
   * Starts false whatever visibility the layout gives the info text.
   */
  private boolean isViewOpened = false;

  public ViewDropDown(Context context) {
    super(context);
    init(context);
  }

  public ViewDropDown(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ViewDropDown(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER_VERTICAL);
    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, inflate returns this layout itself, so the click listener below
    // covers the whole row.
    View mButtonView = mInflater.inflate(R.layout.view_drop_down, this, true);

    imgArrow = (ImageView) mButtonView.findViewById(R.id.image_arrow);
    leftView = ((ImageView) mButtonView.findViewById(R.id.icon_left));
    txtInfo = (TextView) mButtonView.findViewById(R.id.txt_info);
    txtTitle = (TextView) mButtonView.findViewById(R.id.title);
    mButtonView.setOnClickListener(this);
  }

  /**
   * A zero-duration rotation about the image centre, kept after it ends by fillAfter, turns the
   * image at once by degree.
   */
  private void rotateImg(float degree, ImageView imageView) {
    RotateAnimation rotateAnim = new RotateAnimation(0.0f, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnim.setDuration(0);
    rotateAnim.setFillAfter(true);
    imageView.startAnimation(rotateAnim);
  }

  public boolean isViewOpened() {
    return isViewOpened;
  }

  public void closeDescription() {
    txtInfo.setVisibility(GONE);
    isViewOpened = false;
  }

  public void openDescription() {
    txtInfo.setVisibility(VISIBLE);
    isViewOpened = true;
  }

  public void setInfoText(String infoText){
    txtInfo.setText(infoText);
  }

  public void setTitle(String titleText){
   txtTitle.setText(titleText);
  }

  public void setTitleColor(int color){
    txtTitle.setTextColor(color);
  }

  public void hideImage(){
    leftView.setVisibility(GONE);
  }

  public void hideTopSeparator(){
    // The separators are looked up on each call because no fields hold them.
    findViewById(R.id.top_separator).setVisibility(GONE);
  }

  public void hideBottomSeparator(){
    findViewById(R.id.bottom_separator).setVisibility(GONE);
  }

  public void setImgDrawable(Drawable drawable){
    leftView.setImageDrawable(drawable);
  }

   public void setImgBitmap(Bitmap bitmap){
     leftView.setImageBitmap(bitmap);
   }

  @Override
  public void onClick(View v) {
    // Toggles from the flag, not from the info text's actual visibility.
    if (isViewOpened == false) {
      openDescription();
    } else {
      closeDescription();
    }
  }
}
