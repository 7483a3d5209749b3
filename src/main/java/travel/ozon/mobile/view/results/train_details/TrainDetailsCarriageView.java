/*
 * Draws one storey of a train carriage as a screen-wide seat map and tracks which seats the user
 * picks. On construction, getData pulls the carriage, the storey and its nested seat blocks out of
 * the app's stored availability response. init then builds a scroll view whose scheme image and
 * overlay are scaled from scheme units to the screen width, and a posted addSeats adds one
 * SeatViewHolder view per positioned seat or berth. Clicking a seat runs setSelected, which
 * updates selectedSeat and reports counts to ITrainDetailsFragment. It then runs invalidateSeats,
 * which narrows currentAvailability so the selection stays within a window of maxAvailableSeat
 * entries of the sorted availability list.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import hugo.weaving.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.railway.train_dto.Berth;
import travel.ozon.mobile.model.railway.train_dto.Bgimage;
import travel.ozon.mobile.model.railway.train_dto.Block;
import travel.ozon.mobile.model.railway.train_dto.Block_;
import travel.ozon.mobile.model.railway.train_dto.Blocks;
import travel.ozon.mobile.model.railway.train_dto.Carriage;
import travel.ozon.mobile.model.railway.train_dto.Coupe;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.SchemaJson;
import travel.ozon.mobile.model.railway.train_dto.Seat;
import travel.ozon.mobile.model.railway.train_dto.SeatSet;
import travel.ozon.mobile.model.railway.train_dto.Storey;
import travel.ozon.mobile.model.railway.train_dto.Text;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.view.results.info.UFSView;

public class TrainDetailsCarriageView extends
    LinearLayout {

  /**
   * Distinct level codes stored in SeatViewHolder.level and counted per level in setSelected;
   * LEVEL_UNDEFINED seats are tallied as total.
   */
  static final int LEVEL_LOWER = 11;
  static final int LEVEL_MIDDLE = 44;
  static final int LEVEL_UNDEFINED = 33;
  static final int LEVEL_UPPER = 22;

  /**
   * Type passed with the background image name to look up its picture holder.
   */
  final String BG_IMAGE = "bgimage";

  private final int TWO_SEATS = 2;
  private final int FOUR_SEATS = 4;
  private final int FIRST_POSITION = 0;
  NestedScrollView scrollView;

  /* default scheme size, replaced by the background image's intrinsic size when available */
  private int schemeHeight = 1838;
  private int schemeWidth = 320;

  private PictureDrawable bgImage;
  private String bgImageName;

  /**
   * Blocks holding the coupes or seats to draw.
   */
  private List<Block_> currentBlocks = new ArrayList<>();
  private List<TrainDetailsPictureInfoHolder> listTrainDetailsPictureInfoHolders;
  private List<SeatViewHolder> listSeatViewHolders = new ArrayList<>();
  /**
   * Numbers of each seat whose data marks it available, sorted ascending by addSeats; clicks never
   * change this list.
   */
  private List<Integer> essentialAvailability = new ArrayList<>();
  /**
   * Subset of essentialAvailability that may still be picked given the current selection, rebuilt
   * by calculateCurrentAvailability.
   */
  private List<Integer> currentAvailability = new ArrayList<>();
  /**
   * Picked seat numbers, re-sorted after every click so that the first and last entries bound the
   * selection.
   */
  private List<Integer> selectedSeat = new ArrayList<>();
  private ITrainDetailsFragment trainDetailsFragmentListener;
  private List<Train> listTrains;
  private int trainIndex;
  private int seatSetIndex;
  private int carriageIndex;
  private boolean fourSeatsPrice;
  private boolean twoSeatsPrice;

  private boolean isDirectCarriage;

  private SchemaJson currentSchema;
  private Storey currentStorey;
  private TrainDetailsCarriageOverlayView seatsLayout;
  private Context mContext;
  private int storey;
  private LayoutInflater inflater;
  /**
   * Seat count from the request, raised for two- and four-seat pricing in getData; it bounds how
   * far calculateCurrentAvailability lets the selection spread.
   */
  private int maxAvailableSeat;
  private int carriageNumber;

  private boolean bedding;

  @Retention(RetentionPolicy.SOURCE)
  @interface Level {
    enum Levels {
      upper, lower, middle;
    }
  }

  /**
   * Constructor with parameters to create new inner view with scheme.
   */
  public TrainDetailsCarriageView(
      Context context,
      int trainIndex,
      int carriageNumber,
      int seatSetIndex,
      int storey,
      List<TrainDetailsPictureInfoHolder> listTrainDetailsPictureInfoHolders,
      ITrainDetailsFragment trainDetailsFragmentListener) {
    super(context);
    mContext = context;
    this.trainDetailsFragmentListener = trainDetailsFragmentListener;
    this.carriageNumber = carriageNumber;
    this.storey = storey;
    this.seatSetIndex = seatSetIndex;
    this.trainIndex = trainIndex;
    this.listTrainDetailsPictureInfoHolders = listTrainDetailsPictureInfoHolders;
    // init reads the indexes and picture holders assigned above, so these assignments have to come
    // first.
    init();
  }

  /**
   * Constructor used when inflating from XML.
   */
  public TrainDetailsCarriageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init();
  }

  public int getSchemeHeight() {
    return schemeHeight;
  }

  public int getSchemeWidth() {
    return schemeWidth;
  }

  private void init() {
    // Runs first because it sets bgImage and the scheme size that the layout heights below depend
    // on.
    getData();
    /* initializing scrolling view that contains the scheme image and the seats overlay */
    setOrientation(VERTICAL);
    setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    inflater = LayoutInflater.from(mContext);
    scrollView = (NestedScrollView) inflater.inflate(R.layout.train_carriage_scroll, null);
    ImageView imageView = (ImageView) scrollView.findViewById(R.id.train_details_carriage_svg_image_view);
    UFSView ufsView = (UFSView) scrollView.findViewById(R.id.train_details_carriage_ufs_view);
    ufsView.setLightBackground(true);

    seatsLayout = (TrainDetailsCarriageOverlayView) scrollView
        .findViewById(R.id.train_details_carriage_seats_layout);

    // The image and the overlay get the same height, so scheme coordinates map onto both alike.
    imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSchemeHeight(mContext, schemeHeight, schemeWidth)));
    if (bgImage != null) {
      imageView.setImageDrawable(bgImage);
    }

    seatsLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSchemeHeight(mContext, schemeHeight, schemeWidth)));

    if (isDirectCarriage) {
      addDirectCarriageLabel(currentStorey);
    }

    this.addView(scrollView);

    /* seats are added to the overlay in a posted runnable */
    Runnable r = new Runnable() {
      @Override
      public void run() {
        addSeats();
      }
    };
    post(r);
  }

  /**
   * Scroll content to top.
   */
  public void scrollToTop() {
    scrollView.scrollTo(0, 0);
  }

  /**
   * Returns the first storey whose parsed level equals level, or null when none matches.
   */
  private Storey getStoreyByLevel(List<Storey> storeyList, int level) {
    for (Storey storey1 : storeyList) {
      int storeyLevel = Integer.valueOf(storey1.getLevel());
      if (storeyLevel == level) {
        return storey1;
      }
    }
    return null;
  }

  /**
   * First background image with the given id, or null.
   */
  private Bgimage getBgimageById(List<Bgimage> bgimageList, String id) {
    for (Bgimage bgimage : bgimageList) {
      if (bgimage.getId().equals(id)) {
        return bgimage;
      }
    }
    return null;
  }

  /**
   * First train whose getIndex equals trainIndex, or null; this matches the stored index, not the
   * list position.
   */
  private Train getTrainByIndex(int trainIndex, List<Train> listTrains) {
    for (Train train : listTrains) {
      if (train.getIndex() == trainIndex) {
        return train;
      }
    }
    return null;
  }

  /**
   * Walks train, seat set and carriage to fill the carriage fields, pick the storey, load its
   * background picture and collect its seat blocks into currentBlocks. A carriage matches by
   * number and needs a non-null schema. When no train or carriage matches, nothing is filled.
   */
  private void getData() {
    RailwayAvailabilityType fullData =
        (RailwayAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
    Train train = getTrainByIndex(trainIndex, fullData.getData().getTrains());
    maxAvailableSeat = fullData.getData().getRequest().getSeats();
    if (train != null) {
      for (SeatSet seatSet : train.getSeatSets()) {
        if (seatSetIndex == seatSet.getIndex()) {
          for (Carriage carriage : seatSet.getCarriages()) {
            if (carriage.getNumber() == carriageNumber && carriage.getSchemaJson() != null) {
              fourSeatsPrice = carriage.getFourSeatsPrice();
              twoSeatsPrice = carriage.getTwoSeatsPrice();
              isDirectCarriage = carriage.getDirectCarriage();
              if (twoSeatsPrice) {
                // Smallest even number greater than the request: 1 seat gives 2, 2 give 4, 3 give
                // 4.
                maxAvailableSeat = ((maxAvailableSeat / 2) + 1) * 2;
              } else if (fourSeatsPrice) {
                maxAvailableSeat = FOUR_SEATS;
              }
              carriageIndex = carriage.getIndex();
              currentSchema = carriage.getSchemaJson();
              bedding = seatSet.getBedding();
              // storey is the requested level; when no storey matches, no background or blocks are
              // loaded.
              currentStorey = getStoreyByLevel(currentSchema.getRailcar().getStoreyList(), storey);
              if (currentStorey != null) {
                if (currentSchema.getRailcar().getBgimages() != null) {
                  Bgimage bgimage =
                      getBgimageById(currentSchema.getRailcar().getBgimages()
                          .getBgimagesList(), currentStorey
                          .getBgId());
                  if (bgimage != null) {
                    bgImageName = bgimage.getName();
                    TrainDetailsPictureInfoHolder holder =
                        getPictureHolderByTemplateIdAndType(bgImageName, BG_IMAGE);
                    if (holder != null) {
                      bgImage = holder.getPicture();
                      // The picture's intrinsic size replaces the default scheme size, so all
                      // later scaling uses the image's own units.
                      schemeHeight = bgImage.getIntrinsicHeight();
                      schemeWidth = bgImage.getIntrinsicWidth();
                    }
                  }
                }

                // Nested blocks are collected before this block's coupes. The coupes are wrapped
                // in a new Block_ that holds only the coupe list, and an empty coupe list is still
                // wrapped here.
                for (int i = 0; i < currentStorey.getBlock().size(); i++) {
                  Block block = currentStorey.getBlock().get(i);
                  if (block.getBlocks() != null) {
                    recursivelySearch(block.getBlocks());
                  }
                  if (block.getCoupeList() != null) {
                    Block_ block_ = new Block_();
                    block_.setCoupeList(block.getCoupeList());
                    currentBlocks.add(block_);
                  }
                }
              }
              // Only the first matching carriage is used; the seat-set loop continues.
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Depth-first: inner blocks are added before their parent. A block with both coupes and seats is
   * added twice.
   */
  private void recursivelySearch(Blocks blockForSearch) {
    for (Block_ block_ : blockForSearch.getBlock()) {
      if (block_.getBlocks() != null) {
        recursivelySearch(block_.getBlocks());
      }
      if (block_.getCoupeList() != null && !block_.getCoupeList().isEmpty()) {
        currentBlocks.add(block_);
      }

      if (block_.getSeats() != null && !block_.getSeats().isEmpty()) {
        currentBlocks.add(block_);
      }
    }
  }

  /**
   * Adds an upper-case direct-carriage label for each text of type direct_carriage. Nothing is
   * added when the storey or its text list is null or empty.
   */
  private void addDirectCarriageLabel(Storey storeyType) {
    if (storeyType == null) {
      return;
    }
    if (storeyType.getTextList() == null || storeyType.getTextList().size() <= 0) {
      return;
    }
    List<Text> textList = storeyType.getTextList();
    for (Text text : textList) {
      if (text.getType().equals("direct_carriage")) {
        addTextLabel(text, getTextFromType("direct_carriage"));
      }
    }
  }

  /**
   * Labels each gentype text of the coupe and maps its gentype to 0 (male), 1 (female) or -1. With
   * no gentype, or with no texts, it returns -1 and adds no label, so a male coupe without texts
   * still yields -1.
   */
  private int addGenderLabel(Coupe coupe) {
    int genderType;
    if (coupe.getGentype() == null) {
      genderType = -1;
    } else {
      if (coupe.getTextList() == null || coupe.getTextList().size() <= 0) {
        return -1;
      }
      List<Text> textList = coupe.getTextList();
      for (Text text : textList) {
        if (text.getType().equals("gentype")) {
          addTextLabel(text, getTextFromType(coupe.getGentype()));
        }
      }
      genderType = getGenderType(coupe.getGentype());
    }
    return genderType;
  }

  /**
   * Unlisted values such as mix give -1, the same code setSelected uses for mixed genders.
   */
  private int getGenderType(String gender) {
    if (gender.equals("male")) {
      return 0;
    } else if (gender.equals("female")) {
      return 1;
    } else {
      return -1;
    }
  }

  private void addTextLabel(Text textType, String text) {
    Rect textRect =
        getTextRectFromType(textType.getLeft(), textType.getTop(), textType.getWidth(), textType.getHeight());
    TrainDetailsFitTextView fitTextView = new TrainDetailsFitTextView(mContext);
    fitTextView.setTextColor(ContextCompat.getColor(getContext(),
        R.color.blue20));
    fitTextView.setGravity(Gravity.CENTER);
    fitTextView.setLayoutParams(new FrameLayout.LayoutParams(textRect.width(), textRect.height()));
    fitTextView.setTranslationX(textRect.left);
    fitTextView.setTranslationY(textRect.top);
    fitTextView.setFitTextToBox(true);
    fitTextView.setText(text);
    seatsLayout.addView(fitTextView);
  }

  /**
   * Returns null for any type other than the four handled here.
   */
  private String getTextFromType(String type) {
    return type.equals("mix") ? mContext.getString(R.string.train_details_gender_mix) :
        type.equals("male") ? mContext.getString(R.string.train_details_gender_male) :
            type.equals("female") ? mContext.getString(R.string.train_details_gender_female) :
                type.equals("direct_carriage") ? mContext.getString(R.string.train_details_direct_carriage).toUpperCase() :
                    null;
  }

  /**
   * Each edge is scaled from scheme units. Because left is replaced before width() is read, right
   * becomes the scaled old right. With scheme width 320 on a 1080-pixel screen, x 10 to 30 becomes
   * 34 to 101.
   */
  private Rect getTextRectFromType(int x, int y, int width, int height) {
    Rect textRect = new Rect(x, y, x + width, y + height);
    textRect.left = getXCoordinate(mContext, textRect.left, getSchemeWidth());
    textRect.top = getYCoordinate(mContext, textRect.top, getSchemeHeight(), getSchemeWidth());
    textRect.right = getSeatWidth(mContext, textRect.left + textRect.width(), getSchemeWidth());
    textRect.bottom = getSeatHeight(mContext, textRect.top + textRect.height(), getSchemeHeight(), getSchemeWidth());
    return textRect;
  }

  /**
   * Turns currentBlocks into seat views on the overlay and records the available seat numbers.
   * Coupes are labelled and their berths laid out, while seat blocks are laid out directly. Seats
   * without left and top still count as available but get no view.
   */
  @DebugLog
  private void addSeats() {
    if (currentBlocks != null) {
      int gender = -1;
      int coupeCounter = 0;
      for (int j = 0; j < currentBlocks.size(); j++) {
        Block_ currentBlock = currentBlocks.get(j);
        if (currentBlock.getCoupeList() != null && !currentBlock.getCoupeList().isEmpty()) {
          for (int i = 0; i < currentBlock.getCoupeList().size(); i++) {
            Coupe coupe = currentBlock.getCoupeList().get(i);
            // With 3 blocks, coupes get set indexes 3, 4, 5 and so on, so none equals a seat
            // block's index j (0 to 2).
            int coupeSetIndex = currentBlocks.size() + coupeCounter++;
            List<Berth> berthList = new ArrayList<>(coupe.getBerth());
            // Berths are ordered by level before their views are added; the copy leaves the
            // coupe's own list unsorted.
            Collections.sort(berthList, comparatorBerth);
            gender = addGenderLabel(coupe);
            for (Berth berth : berthList) {
              if (berth.getAvailable() != null) {
                essentialAvailability.add(Integer.valueOf(berth.getNumber()));
              }
              // Becomes level_align; newSeat appends the state 0, 1 or 2 to find each picture.
              String templateIdWithoutState = berth.getLevel() + "_" + berth.getAlign();
              if (berth.getLeft() != null && berth.getTop() != null) {
                // For coupes, setIndex is the block count plus the coupe's running number across
                // all blocks. For seat blocks it is the block index j.
                seatsLayout.addView(
                    newSeat(templateIdWithoutState, coupe.getType(), berth.getLeft(), berth.getTop(),
                        berth.getNumber(), berth.getAvailable() != null, coupeSetIndex, gender));
              }
            }
          }
        } else if (currentBlock.getSeats() != null) {
          // gender here still holds the value from the last coupe processed, or -1 if there was
          // none.
          for (int i = 0; i < currentBlock.getSeats().size(); i++) {
            Seat seat = currentBlock.getSeats().get(i);
            if(seat.getAvailable()!=null) {
              essentialAvailability.add(Integer.valueOf(seat.getNumber()));
            }
            String templateIdWithoutState = seat.getAlign();
            if (seat.getLeft() != null && seat.getTop() != null) {
              seatsLayout.addView(
                  newSeat(templateIdWithoutState, currentBlock.getType(), seat.getLeft(), seat.getTop(),
                      seat.getNumber(), seat.getAvailable() != null, j, gender));
            }
          }
        }
      }
      // The sorted order lets calculateCurrentAvailability treat list positions as neighbours.
      Collections.sort(essentialAvailability);
      currentAvailability = new ArrayList<>(essentialAvailability);
    }
  }

  /**
   * Inflates a seat view, fetches its three state pictures for type and wraps the view in a
   * SeatViewHolder whose click updates the selection. Position and size come from scheme
   * coordinates x and y scaled to the screen; info is the seat number text.
   */
  @DebugLog
  private View newSeat(String templateIdWithoutState, String type, String x, String y, String info,
      boolean available, int setIndex, int gender) {
    FrameLayout seat = (FrameLayout) inflater.inflate(R.layout.train_details_carriage_seat_item, null);
    List<TrainDetailsPictureInfoHolder> listSeatsPictures = new ArrayList<TrainDetailsPictureInfoHolder>();
    // Index i matches STATE_INACTIVE, STATE_ACTIVE and STATE_SELECTED, so setData can pick a
    // picture by state. A missing template adds null.
    for (int i = 0; i < 3; i++) {
      String templateId = templateIdWithoutState + "_" + i;
      listSeatsPictures.add(getPictureHolderByTemplateIdAndType(templateId, type));
    }
    SeatViewHolder holder =
        new SeatViewHolder(seat, info, setIndex, gender, listSeatsPictures, new OnSeatClickListener() {
          @Override
          public void onClick(int number, int setIndex) {
            setSelected(number, setIndex);
            invalidateSeats();
          }
        });
    holder.setState(available ? SeatViewHolder.STATE_ACTIVE : SeatViewHolder.STATE_INACTIVE);

    // Size comes from the inactive picture. When that picture is null, the view keeps its inflated
    // size and gets no offset.
    PictureDrawable pictureDrawable = listSeatsPictures.get(SeatViewHolder.STATE_INACTIVE).getPicture();
    if (pictureDrawable != null) {
      FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(
              getSeatWidth(mContext, pictureDrawable.getIntrinsicWidth(), schemeWidth),
              getSeatHeight(mContext, pictureDrawable.getIntrinsicHeight(), schemeHeight, schemeWidth));

      float tX = Float.valueOf(x);
      float tY = Float.valueOf(y);
      seat.setTranslationX(getXCoordinate(mContext, tX, schemeWidth));
      seat.setTranslationY(getYCoordinate(mContext, tY, schemeHeight, schemeWidth));
      seat.setLayoutParams(params);
    }
    listSeatViewHolders.add(holder);
    return seat;
  }

  /**
   * Clears the selection and restores the initial availability of every seat.
   */
  public void clearSelection() {
    // Restores each seat from essentialAvailability directly; the listener is not told, and
    // currentAvailability is left as it was.
    selectedSeat.clear();
    for (SeatViewHolder holder : listSeatViewHolders) {
      holder.setState(essentialAvailability.contains(holder.number) ? SeatViewHolder.STATE_ACTIVE : SeatViewHolder.STATE_INACTIVE);
    }
  }

  /**
   * Returns the index of the displayed carriage.
   */
  public int getCarriageIndex() {
    return carriageIndex;
  }

  /**
   * Used for two- and four-seat pricing. Toggles every available seat that shares setIndex (one
   * coupe or seat block) together: all are added when the clicked seat was not yet picked, and all
   * are removed otherwise.
   */
  private void setSelectedAllWithIdenticalSetIndex(Integer number, int setIndex) {
    boolean shoudAdd;
    if (!selectedSeat.contains(number)) {
      shoudAdd = true;
    } else {
      shoudAdd = false;
    }
    for (SeatViewHolder holder : listSeatViewHolders) {
      if (holder.setIndex == setIndex && essentialAvailability.contains(holder.number)) {
        if (shoudAdd) {
          selectedSeat.add(holder.number);
          holder.setState(SeatViewHolder.STATE_SELECTED);
        } else {
          selectedSeat.remove(selectedSeat.indexOf(holder.number));
          holder.setState(SeatViewHolder.STATE_ACTIVE);
        }
      }
    }
  }

  /**
   * Orders berths by the natural order of their level values.
   */
  private final Comparator<Berth> comparatorBerth = new Comparator<Berth>() {
    @Override
    public int compare(Berth lhs, Berth rhs) {
      return lhs.getLevel().compareTo(rhs.getLevel());
    }
  };

  /**
   * Toggles the seat, or its whole set under group pricing. It then reports the sorted numbers and
   * the per-level and gender counts to the fragment listener. Only seats that have a holder are
   * counted.
   */
  private void setSelected(Integer number, int setIndex) {
    if (!twoSeatsPrice && !fourSeatsPrice) {
      if (selectedSeat.contains(number)) {
        // number is an Integer, so this removes the value, not the element at that index.
        selectedSeat.remove(number);
      } else {
        selectedSeat.add(number);
      }
    } else {
      setSelectedAllWithIdenticalSetIndex(number, setIndex);
    }
    sortSelectedSeats();
    Integer[] seats = new Integer[selectedSeat.size()];
    if (selectedSeat.size() > 0) {
      selectedSeat.toArray(seats);
    }
    // Counts come from the holders whose number is selected; LEVEL_UNDEFINED seats are counted in
    // total.
    int lower = 0;
    int upper = 0;
    int middle = 0;
    int total = 0;
    Set<Integer> genderSet = new HashSet<>();
    for (SeatViewHolder holder : listSeatViewHolders) {
      if (selectedSeat.contains(holder.number)) {
        if (holder.level == LEVEL_LOWER) {
          lower++;
        }
        if (holder.level == LEVEL_MIDDLE) {
          middle++;
        }
        if (holder.level == LEVEL_UPPER) {
          upper++;
        }
        if (holder.level == LEVEL_UNDEFINED) {
          total++;
        }
        genderSet.add(holder.gender);
      }
    }
    trainDetailsFragmentListener
        .onSeatSelected(carriageNumber, trainIndex, seatSetIndex, carriageIndex, seats, storey, bedding,
            lower, upper, total, middle, getGenderCoupeType(genderSet));
  }

  /**
   * A single shared gender is returned as is; an empty set or several genders give -1.
   */
  private int getGenderCoupeType(Set<Integer> genderSet) {
    return genderSet.size() == 1 ? genderSet.iterator().next() : -1;
  }

  /**
   * First holder whose compare accepts templateId and type, or null.
   */
  private TrainDetailsPictureInfoHolder getPictureHolderByTemplateIdAndType(String templateId,
      String type) {
    for (int i = 0; i < listTrainDetailsPictureInfoHolders.size(); i++) {
      TrainDetailsPictureInfoHolder holder = listTrainDetailsPictureInfoHolders.get(i);
      if (holder.compare(templateId, type)) {
        return holder;
      }
    }
    return null;
  }

  /**
   * Overloaded static method to calculate position of view.
   */
  static int getSchemeHeight(Context context, float schemeHeight, float schemeWidth) {
    // Height that keeps the scheme's aspect ratio at full screen width: 1838 by 320 on a
    // 1080-pixel screen gives round(1838 / 320 * 1080) = 6203.
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    float width = displayMetrics.widthPixels;
    return Math.round((schemeHeight / schemeWidth) * width);
  }

  /**
   * Overloaded static method to calculate position of view.
   */
  static int getYCoordinate(Context mContext, int y, float schemeHeight, float schemeWidth) {
    // The ratio is the rounded screen height over the scheme height, for example 6203 / 1838, so y
    // lines up with the scaled image.
    float ratioHeight = getSchemeHeight(mContext, schemeHeight, schemeWidth) / schemeHeight;
    return Math.round(y * ratioHeight);
  }

  /**
   * Overloaded static method to calculate position of view.
   */
  static float getYCoordinate(Context mContext, float y, float schemeHeight, float schemeWidth) {
    // Same ratio as the int version, without rounding the result.
    float ratioHeight = getSchemeHeight(mContext, schemeHeight, schemeWidth) / schemeHeight;
    return y * ratioHeight;
  }

  /**
   * Overloaded static method to calculate position of seat.
   */
  static int getSeatHeight(Context mContext, int y, float schemeHeight, float schemeWidth) {
    return getYCoordinate(mContext, y, schemeHeight, schemeWidth);
  }

  /**
   * Overloaded static method to calculate position of view.
   */
  static int getXCoordinate(Context mContext, int x, float schemeWidth) {
    // Scales x by screen width over scheme width: 320 units on 1080 pixels gives 3.375, so x 100
    // becomes 338.
    DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
    float width = displayMetrics.widthPixels;
    float ratioWidth = width / schemeWidth;
    return Math.round(x * ratioWidth);
  }

  /**
   * Overloaded static method to calculate position of view.
   */
  static float getXCoordinate(Context mContext, float x, float schemeWidth) {
    // Float version of the same scaling.
    DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
    float width = displayMetrics.widthPixels;
    float ratioWidth = width / schemeWidth;
    return x * ratioWidth;
  }

  /**
   * Overloaded static method to calculate position of seat.
   */
  static int getSeatWidth(Context mContext, int x, float schemeWidth) {
    return getXCoordinate(mContext, x, schemeWidth);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  /**
   * Recomputes which seats may still be picked and greys out the rest; selected seats keep their
   * state.
   */
  private void invalidateSeats() {
    calculateCurrentAvailability();
    for (SeatViewHolder holder : listSeatViewHolders) {
      if (holder.currentState != SeatViewHolder.STATE_SELECTED) {
        holder.setState(currentAvailability.contains(
            holder.number) ? SeatViewHolder.STATE_ACTIVE : SeatViewHolder.STATE_INACTIVE);
      }
    }
  }

  private boolean isSeatSelected() {
    return selectedSeat.size() > 0;
  }

  /**
   * Without a selection, every available seat stays pickable. Otherwise the spare count is
   * maxAvailableSeat minus the selection's span in the sorted list, minus one, and only seats that
   * close to a selected seat remain pickable.
   */
  private void calculateCurrentAvailability() {
    currentAvailability.clear();
    if (!isSeatSelected()) {
      currentAvailability.addAll(essentialAvailability);
    } else {
      // Example: maxAvailableSeat 4 with selected seats at positions 2 and 3 gives 4 - 1 - 1 = 2.
      int needCheckableSeatCount = maxAvailableSeat
          - (essentialAvailability.indexOf(selectedSeat.get(selectedSeat.size() - 1)) - essentialAvailability
          .indexOf(selectedSeat.get(FIRST_POSITION))) - 1;
      // No room is left, so only seats between the first and last selected stay pickable. A single
      // selected seat with maxAvailableSeat 1 therefore leaves none.
      if (needCheckableSeatCount == 0) {
        int firstIndex = essentialAvailability.indexOf(selectedSeat.get(FIRST_POSITION));
        int lastIndex = essentialAvailability.indexOf(selectedSeat.get(selectedSeat.size() - 1));
        for (int i = firstIndex; i <= lastIndex; i++) {
          if (i != firstIndex && i != lastIndex) {
            currentAvailability.add(essentialAvailability.get(i));
          }
        }
      } else {
        // Every seat within the spare count of any selected seat is kept, once each; in the
        // example above, positions 0 to 5 stay. A negative count leaves the ranges empty.
        for (int k = 0; k < selectedSeat.size(); k++) {
          Integer startNumber = selectedSeat.get(k);
          int indexInEssential = essentialAvailability.indexOf(startNumber);
          int firstIndex = Math.max(0, indexInEssential - needCheckableSeatCount);
          int lastIndex =
              Math.min(essentialAvailability.size() - 1, indexInEssential + needCheckableSeatCount);
          for (int i = firstIndex; i <= lastIndex; i++) {
            if (i != indexInEssential) {
              if (!currentAvailability.contains(essentialAvailability.get(i))) currentAvailability.add(essentialAvailability.get(i));
            }
          }
        }
      }
    }
  }

  private void sortSelectedSeats() {
    Collections.sort(selectedSeat);
  }

  interface OnSeatClickListener {
    void onClick(int number, int setIndex);
  }

  interface OnStateChangeListener {
    void onStateChange();
  }

  /**
   * Inner view holder represents one of seat.
   */
  class SeatViewHolder implements View.OnClickListener {

    static final int STATE_INACTIVE = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_SELECTED = 2;
    List<TrainDetailsPictureInfoHolder> listSeatsPictures;
    @Bind(R.id.train_details_carriage_seat_svg_view) TrainDetailsCarriageSeatView imageView;
    View v;
    int currentState;
    int number;
    int level;
    int setIndex;
    int gender;
    OnSeatClickListener onSeatClickListener;
    /**
     * Redraws the seat picture whenever setState runs.
     */
    OnStateChangeListener listener = new OnStateChangeListener() {
      @Override
      public void onStateChange() {
        setData();
      }
    };

    /**
     * Binds the seat view and scales its number label to the scheme.
     */
    public SeatViewHolder(View v, String text, int setIndex, int gender,
        List<TrainDetailsPictureInfoHolder> listSeatsPictures, OnSeatClickListener onSeatClickListener) {
      // The text rect from the inactive picture is scaled edge by edge, as in getTextRectFromType,
      // and the seat number is drawn inside it.
      ButterKnife.bind(this, v);
      this.v = v;
      this.v.setOnClickListener(this);
      this.listSeatsPictures = listSeatsPictures;
      this.onSeatClickListener = onSeatClickListener;
      // The level is read from the inactive picture's template id, which holds the berth level and
      // align.
      this.level = getLevel(listSeatsPictures.get(0).getTemplateId());
      Rect textRect = listSeatsPictures.get(0).getValues().getTextRect().getTextRect();
      textRect.left = getXCoordinate(v.getContext(), textRect.left, getSchemeWidth());
      textRect.top = getYCoordinate(v.getContext(), textRect.top, getSchemeHeight(), getSchemeWidth());
      textRect.right = getSeatWidth(v.getContext(), textRect.left + textRect.width(), getSchemeWidth());
      textRect.bottom= getSeatHeight(v.getContext(), textRect.top + textRect.height(), getSchemeHeight(), getSchemeWidth());
      imageView.init(text, textRect);
      // text must be a whole number; it becomes the seat number used in every availability list.
      this.number = Integer.valueOf(text);
      this.setIndex = setIndex;
      this.gender = gender;
    }

    /**
     * Checks upper, then lower, then middle as lowercase substrings, so an id containing lower
     * gives LEVEL_LOWER; no match gives LEVEL_UNDEFINED.
     */
    int getLevel(String templateId) {
      return templateId.toLowerCase().contains(Level.Levels.upper.name()) ? LEVEL_UPPER :
          templateId.toLowerCase().contains(Level.Levels.lower.name()) ? LEVEL_LOWER :
              templateId.toLowerCase().contains(Level.Levels.middle.name()) ? LEVEL_MIDDLE :
                  LEVEL_UNDEFINED;
    }

    /**
     * The inactive state disables the view, so it takes no clicks; the picture and text colour are
     * swapped through the listener.
     */
    void setState(int state) {
      v.setEnabled(state != STATE_INACTIVE);
      v.setSelected(state == STATE_SELECTED);
      currentState = state;
      notifyListener();
    }

    /**
     * Toggles between selected and active using the view's own selected flag, then lets the
     * carriage view update the selection and the other seats.
     */
    @Override
    public void onClick(View v) {
      setState(v.isSelected() ? STATE_ACTIVE : STATE_SELECTED);
      onSeatClickListener.onClick(number, setIndex);
    }

    void notifyListener() {
      if (listener != null) {
        listener.onStateChange();
      }
    }

    /**
     * The picture and text colour are chosen by currentState, which indexes the three state
     * pictures.
     */
    void setData() {
      imageView.setData(listSeatsPictures.get(currentState).getPicture(), listSeatsPictures.get(currentState)
          .getValues().getTextColor());
    }
  }
}
