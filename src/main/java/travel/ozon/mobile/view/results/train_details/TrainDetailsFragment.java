/*
 * Shows the carriages from the railway availability result held in the booking model. The user
 * picks a service grade, a carriage, a floor and seats, and the choice is then handed to the
 * purchase step. init reads the model and builds the list of service grades and the sorted
 * carriage list, then wires the header, the carriage-number strip, the seat-scheme pager and the
 * params panel. Checking a service grade calls invalidateCarriages, which narrows the carriages to
 * that seat set. It then shows either the scheme pager, built asynchronously, or the params panel,
 * and toggles the menu item to match. The strip, the pager and the floor header stay in step
 * through one page per carriage, or two for two-storey trains. Choices collect in seatsInfo, which
 * the pay button passes to the activity.
 */
package travel.ozon.mobile.view.results.train_details;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import hugo.weaving.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.railway.PicturesHolder;
import travel.ozon.mobile.model.railway.train_dto.Carriage;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.Route;
import travel.ozon.mobile.model.railway.train_dto.SeatSet;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DialogHelper;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.buy.IPassengersValidator;
import travel.ozon.mobile.view.buy.RailwayPassengersValidatorImpl;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.common.ViewPagerEx;
import travel.ozon.mobile.view.utils.UpdateListener;

public class TrainDetailsFragment extends BaseFragment implements ITrainDetailsFragment {

	/**
	 * Key under which seatsInfo goes into the bundle handed to the activity's purchase step.
	 */
	public static final String KEY_SEATS_INFO = "seats_info";
	public static final String TAG = "TrainDetailsFragment";

	@Bind(R.id.train_details_carriage_vpe)
	ViewPagerEx trainDetailsCarriageVPE;
	@Bind(R.id.train_carriage_number_header)
	TextView trainDetailsCarriageNumberText;
	@Bind(R.id.train_details_container)
	AppBarLayout trainDetailsContainer;
	@Bind(R.id.train_details_header_info)
	LinearLayout trainDetailsHeaderInfo;
	@Bind(R.id.train_details_coordinator)
	CoordinatorLayout trainDetailsCoordinator;
	@Bind(R.id.train_details_carriage_rv)
	TrainDetailsRecyclerView trainDetailsCarriageRV;
	/**
	 * A floating copy of the last checked service-grade item. collapse uses its height to decide
	 * how much of the app bar stays visible.
	 */
	@Bind(R.id.train_details_fake_checked_view)
	FrameLayout trainDetailsFakeCheckedView;
	//layout с параметрами вагона
	@Bind(R.id.train_details_params_fragment_root)
	LinearLayout trainDetailsParamsFragmentRoot;
	//лэйаут с выбором ярусов мест
	@Bind(R.id.train_details_params_checkable_layout)
	TrainDetailsCheckableLinearLayout trainDetailsParamsCheckableLayout;
	//разделитель в trainDetailsContainer
	@Bind(R.id.train_details_top_checkable_divider)
	View trainDetailsTopCheckableDivider;

	/**
	 * Set in onAttach from the host activity. toRailwayBuyActivity still checks it for null before
	 * use.
	 */
	private ITrainDetailsActivity interfaceTrainDetailsActivity;
	//вьюхолдер для layout с параметрами вагона
	private TrainDetailsParamsViewHolder trainDetailsParamsViewHolder;

	private Context mContext;
	//Snackbar сообщений
	private Snackbar snackBar;
	/**
	 * Number of seats requested in the search. It drives the split of seats by level, the price
	 * hint wording and the pay-button check.
	 */
	private int passengersCount;
	/**
	 * When true, each carriage takes two pager pages: floor 1 at carriage position times 2 and
	 * floor 2 right after it.
	 */
	private boolean isTwoStorey = false;

	//данные, полученные из модели
	private Route route;
	private List<Train> listTrains;
	private List<Carriage> listCarriages;
	/**
	 * Replaced on every invalidateCarriages call. The asynchronous scheme callback compares
	 * against it to discard stale results.
	 */
	private List<TrainDetailsCarriageView> listCarriageViews;
	/**
	 * Filled only on the null-grade pass of setListCarriageNumbers and then turned into the
	 * service-grade blocks.
	 */
	private List<ServiceGradeVH> listServices;
	private TrainDetailsPagerAdapter trainDetailsPagerAdapter;
	private RailwayAvailabilityType fullData;
	private TrainDetailsRecyclerViewAdapter recyclerViewAdapter;
	//заголовок с этажами вагона
	private CarriageHeaderViewHolder carriageHeaderViewHolder;
	//ярусы мест, отображаемые в trainDetailsParamsCheckableLayout
	private List<String> currentParamsLevelList;
	/**
	 * Gathers the user's choices (train and seat set index, carriage, floor, seats and level
	 * counts) and is passed on as a Parcelable.
	 */
	private SeatsInfo seatsInfo;

	/**
	 * The arguments are an empty Bundle; all data comes from the shared model in getArgs.
	 */
	public static TrainDetailsFragment getInstance() {
		Bundle bundle = new Bundle();
		TrainDetailsFragment fragment = new TrainDetailsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_train_details, container, false);
		// This context is used for every later inflation, resource lookup and adapter below.
		mContext = v.getContext();
		// Binding must finish here, so onViewCreated and init see non-null view fields.
		ButterKnife.bind(this, v);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init needs the bound views and getView, so it runs here rather than in onCreateView.
		setToolbar();
		setHasOptionsMenu(true);
		init();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setMsg("onCreateOptionsMenu invoke");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on every invalidate, so it holds at most one item.
		clearMenu(menu);
		if (isShowMenu) {
			// The item id is the string resource id, which onOptionsItemSelected switches on.
			// While the scheme pager is visible the item offers params, otherwise it offers the
			// scheme.
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE,
				trainDetailsCarriageVPE.getVisibility() == View.VISIBLE ? R.string.train_details_menu_params : R.string.train_details_menu_scheme,
				Menu.NONE,
				trainDetailsCarriageVPE.getVisibility() == View.VISIBLE ? R.string.train_details_menu_params : R.string.train_details_menu_scheme),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Set by invalidateCarriages: true only when the chosen seat set has a scheme to switch to.
	 */
	private boolean isShowMenu = true;
	
	public void showMenu() {
		isShowMenu = true;
		// Makes onPrepareOptionsMenu run again with the new flag.
		getActivity().invalidateOptionsMenu();
	}

	public void hideMenu() {
		isShowMenu = false;
		getActivity().invalidateOptionsMenu();
	}

	public void clearMenu(Menu menu) {
		menu.clear();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Done here, so the activity interface exists before any view callback can reach
		// toRailwayBuyActivity.
		setInterface();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.string.train_details_menu_params:
				// Switching to params shows the panel, removes the pager and collapses the app
				// bar.
				trainDetailsParamsFragmentRoot.setVisibility(View.VISIBLE);
				trainDetailsCarriageVPE.setVisibility(View.GONE);
				collapse();
				break;
			case R.string.train_details_menu_scheme:
				// Params are hidden only after animationIn's duration, so they stay visible while
				// the pager animates in over them. animationIn is set in initCarriages, which must
				// already have run.
				CommonUtils.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						trainDetailsParamsFragmentRoot.setVisibility(View.INVISIBLE);
					}
				}, animationIn.getDuration());
				trainDetailsCarriageVPE.setVisibility(View.VISIBLE);
				collapse();
				break;
		}
		// Rebuilds the menu so the item label flips to the other view.
		getActivity().supportInvalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After unbinding, the view fields are null; the asynchronous and layout callbacks below
		// check for that.
		ButterKnife.unbind(this);
	}

	public void setToolbar() {
		getSupportActionBar().setTitle(getString(R.string.train_details_fragment_title));
		getSupportActionBar().setHomeAsUpIndicator(null);
	}

	/**
	 * Устанавливаем интерфейс для взаимодействия с Активити
	 */
	private void setInterface() {
		// If the host is not a TrainDetailsActivity, throws an Error instead of continuing.
		try {
			interfaceTrainDetailsActivity = (TrainDetailsActivity) getActivity();
		} catch (ClassCastException e) {
			throw new Error("getActivity must implement ITrainDetailsActivity interface");
		}
	}

	/**
	 * Получает данные из модели
	 */
	private void getArgs() {
		// Reads the cached availability result from the booking holder; the cast requires the
		// railway type.
		fullData = (RailwayAvailabilityType) getModel().bookingHolder.getCheckAvailability();
		route = fullData.getRoute();
		listTrains = fullData.getData().getTrains();
		// The storey check below reads the first carriage of the first seat set of the first
		// train, so an empty list at any of those levels throws IndexOutOfBoundsException.
		passengersCount = fullData.getData().getRequest().getSeats();
		//у любого вагона можно узнать двухэтажный он или нет
		isTwoStorey=listTrains.get(0).getSeatSets().get(0).getCarriages().get(0).getTwoStorey();
		// A null grade makes setListCarriageNumbers rebuild listServices and take every carriage.
		// Its return value of -1 is ignored here.
		setListCarriageNumbers(null, -1);
		// seatsInfo must exist before selectCarriage or any selection callback writes into it.
		seatsInfo = new SeatsInfo();
	}

	/**
	 * Rebuilds listCarriages and returns a train index. With a null grade it also rebuilds
	 * listServices, one entry per seat set in train-then-seat-set order, takes all carriages and
	 * returns -1. With a grade it keeps listServices and takes only the carriages of seat sets
	 * whose original grade and index both match. It then returns the index of the train holding
	 * the last match, or -1 if nothing matched.
	 */
	private int setListCarriageNumbers(@Nullable final String serviceGradeValue, final int seatSeatIndex) {
		if (serviceGradeValue == null)
			listServices = new ArrayList<>();
		listCarriages = new ArrayList<>();
		int trainIndex = -1;
		for (int trainLoopIndex = 0; trainLoopIndex < listTrains.size(); trainLoopIndex++) {
			Train train = listTrains.get(trainLoopIndex);
			for (int seatSetLoopIndex = 0; seatSetLoopIndex < train.getSeatSets().size(); seatSetLoopIndex++) {
				SeatSet seatSet = train.getSeatSets().get(seatSetLoopIndex);
				boolean serviceMustBeChecked = false;
				//первый класс обслуживания всегда выделенный
				if (seatSetLoopIndex == 0 && trainLoopIndex == 0) {
					serviceMustBeChecked = true;
				}
				String serviceGrade = seatSet.getOriginalServiceGrade();
				double totalPrice = seatSet.getActualPrice().getTotalPrice();
				String description = seatSet.getServiceGradeDescription();
				int index = seatSet.getIndex();
				// A ServiceGradeVH is built for every seat set but kept only on the null-grade
				// pass.
				ServiceGradeVH serviceGradeVH = new ServiceGradeVH(serviceMustBeChecked, serviceGrade, index, totalPrice, description, passengersCount);
				if (serviceGradeValue == null)
					listServices.add(serviceGradeVH);
				for (Carriage carriage : seatSet.getCarriages()) {
					if (serviceGradeValue != null) {
						//при выборе услуги
						if (serviceGradeValue.equals(serviceGrade) && index == seatSeatIndex) {
							listCarriages.add(carriage);
							trainIndex = train.getIndex();
						}
					} else {
						listCarriages.add(carriage);
					}
				}
			}
		}
		//сортируем
		Collections.sort(listCarriages, comparatorCarriages);
		// Carriages are sorted by number across trains, so a strip position, a pager page pair and
		// a listCarriages index all point to the same carriage.
		return trainIndex;
	}

	/**
	 * Компаратор для сортировки вагонов
	 */
	private Comparator<Carriage> comparatorCarriages = new Comparator<Carriage>() {

		@Override
		public int compare(Carriage lhs, Carriage rhs) {
			// Field initializers run at construction, so the comparator is ready before getArgs
			// first sorts.
			return lhs.getNumber().compareTo(rhs.getNumber());
		}
	};

	/**
	 * Slides the app bar up until only twice the fake view's height remains. For example, a 600 px
	 * container with a 100 px fake view animates to offset -400.
	 */
	public void collapse() {
		animateOffsetTo(trainDetailsContainer, -(trainDetailsContainer.getHeight() - trainDetailsFakeCheckedView.getHeight()*2));
	}
	/**
	 * Kept so that a later call with an unchanged target can cancel an animation still running.
	 */
	private ValueAnimator mAnimator;
	final int APP_BAR_CHANGE_STATE_DURATION=350;

	/**
	 * Animates the AppBarLayout behavior's offset directly. The layout must sit in a
	 * CoordinatorLayout with an AppBarLayout.Behavior, or the casts fail.
	 */
	private void animateOffsetTo(final AppBarLayout layout, int offset) {
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
		final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
		int currentOffset = behavior.getTopAndBottomOffset();
		// Already at the target, so the only work is to stop any animation still in progress.
		if (currentOffset == offset) {
			if (mAnimator != null && mAnimator.isRunning()) {
				mAnimator.cancel();
			}
		} else {
			mAnimator = ValueAnimator.ofInt(currentOffset, offset);
			mAnimator.setInterpolator(new DecelerateInterpolator(2f));
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame writes the interpolated offset into the behavior, moving the bar
					// without a scroll.
					behavior.setTopAndBottomOffset((int) animation.getAnimatedValue());
				}
			});
			mAnimator.addListener(new UpdateListener(){
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// The layout request at the end lets the coordinator's dependent children
					// catch up with the final offset.
					layout.requestLayout();
				}
			});
			mAnimator.setDuration(APP_BAR_CHANGE_STATE_DURATION);
			mAnimator.start();
		}
	}

	/**
	 * Order matters. getArgs fills the lists and seatsInfo that the later steps read.
	 * initCarriages creates recyclerViewAdapter and animationIn. initParams creates the params
	 * holder that selectCarriage writes to.
	 */
	private void init() {
		//забираем данные из модели
		getArgs();
		initHeader();
		initCarriages();
		initParams();
		initServicesGradeCheckable();
	}

	/**
	 * Maximum number of service grades per checkable block.
	 */
	final int SERVICE_GRADE_CHECKABLE_SNAP_ITEM_COUNT=3;

	/**
	 * Splits listServices into blocks of up to three, each a new checkable layout inserted into
	 * the app bar just after the top divider. For 7 grades, blocks close at i=2, i=5 and i=6, with
	 * sizes 3, 3 and 1. For 6 grades the last-item branch closes the second block at i=5, so no
	 * empty block is added. An empty list adds nothing.
	 */
	private void initServicesGradeCheckable() {
		int serviceGradeContCount = SERVICE_GRADE_CHECKABLE_SNAP_ITEM_COUNT;
		int startAddingIndex = trainDetailsContainer.indexOfChild(trainDetailsTopCheckableDivider) + 1;
		List<TrainDetailsCheckableLinearLayout.CheckableViewHolder> checkableViewHolderList = null;
		TrainDetailsCheckableLinearLayout trainDetailsCheckableLayout = getNewCheckableLayout(false, checkableViewHolderList);
		for (int i = 0; i < listServices.size(); i++) {
			ServiceGradeVH serviceGradeVH = listServices.get(i);
			trainDetailsCheckableLayout.addView(serviceGradeVH.isChecked(),
				serviceGradeVH.getPriceHint(),
				serviceGradeVH.getOriginalServiceGrade(),
				serviceGradeVH.getDescription(),
				serviceGradeVH.getSeatSetIndex());
			// The last-item check runs first and breaks, so a final full block is not added twice.
			if (i == listServices.size() - 1) {
				//последний блок: устанавливаем высоту и добавляем в контейнер
				trainDetailsCheckableLayout.setMinimumHeight();
				trainDetailsContainer.addView(trainDetailsCheckableLayout, startAddingIndex, trainDetailsCheckableLayout.getLayoutParams());
				break;
			}
			//после каждых serviceGradeContCount элементов добавляем блок и начинаем новый
			if (i != 0 && (i + 1) % serviceGradeContCount == 0) {
				trainDetailsContainer.addView(trainDetailsCheckableLayout, startAddingIndex, trainDetailsCheckableLayout.getLayoutParams());
				// The next block is created in continue mode and given the items of the block just
				// added.
				checkableViewHolderList = trainDetailsCheckableLayout.getAllItems();
				trainDetailsCheckableLayout = getNewCheckableLayout(true, checkableViewHolderList);
				// Moves the insertion point down so blocks keep their order from top to bottom.
				startAddingIndex += 1;
			}
		}
	}

	/**
	 * Every block gets the same callback. Checking an item shows the fake copy and rebuilds the
	 * carriages for that item's grade and seat set index.
	 */
	private TrainDetailsCheckableLinearLayout getNewCheckableLayout(boolean continueCheckable, List<TrainDetailsCheckableLinearLayout.CheckableViewHolder> checkableViewHolderList) {
		TrainDetailsCheckableLinearLayout trainDetailsCheckableLayout = new TrainDetailsCheckableLinearLayout(mContext, continueCheckable, checkableViewHolderList);
		//устанавливаем интерфейс для коллбэка
		trainDetailsCheckableLayout.setInterface(new TrainDetailsCheckableLinearLayout.OnItemCheckListener() {
			@Override
			public void onItemChecked(View v) {
				// The fake copy is anchored to the tapped view before the carriages are rebuilt.
				setFakeCheckedView(v);
				TrainDetailsCheckableLinearLayout.CheckableViewHolder holder = (TrainDetailsCheckableLinearLayout.CheckableViewHolder) v.getTag();
				invalidateCarriages(holder.serviceGrade, holder.seatSetIndex);
			}
		});
		return trainDetailsCheckableLayout;
	}


	private void initParams() {
		// The seek bar's range goes both to the holder's label and into seatsInfo as {min, max}.
		trainDetailsParamsViewHolder = new TrainDetailsParamsViewHolder(getView(), new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				trainDetailsParamsViewHolder.setRange(minValue, maxValue);
				int[] seats = {minValue, maxValue};
				seatsInfo.setSeatsRange(seats);
			}
		});
		trainDetailsParamsViewHolder.trainDetailsParamsUFSView.setLightBackground(true);
		//параметры для TrainDetailsCheckableLinearLayout
		trainDetailsParamsCheckableLayout.setMultiCheckedModeOn(true);
		trainDetailsParamsCheckableLayout.setInterface(new TrainDetailsCheckableLinearLayout.OnItemCheckListener() {
			@Override
			public void onItemsCheckedStateChange() {
				// The checked items' main texts are the level strings that setParamsChecked adds,
				// so they match the same resources that generateSeatsForUser compares against.
				List<String> pickedLevels = new ArrayList<>();
				for (TrainDetailsCheckableLinearLayout.CheckableViewHolder holder : trainDetailsParamsCheckableLayout.getCheckedItems()) {
					pickedLevels.add(holder.getMainText());
				}
				generateSeatsForUser(pickedLevels);
			}
		});
	}

	/**
	 * Распределяет места пассажиров по выбранным ярусам
	 * один ярус или один пассажир - все места на этом ярусе
	 * два яруса - места делятся между ними пополам
	 * три яруса - по одному месту на среднем и нижнем, остальные на верхнем
	 */
	private void generateSeatsForUser(List<String> pickedLevels) {
		// Every count is reset first, so picking no level leaves all three at zero.
		seatsInfo.setUpperCount(0);
		seatsInfo.setMiddleCount(0);
		seatsInfo.setLowerCount(0);
		if (pickedLevels.size() > 0) {
			int totalSeats = passengersCount;
			// A single passenger takes this branch even with several levels checked. The passenger
			// lands on the first of upper, middle or lower that was picked.
			if (pickedLevels.size() == 1 || totalSeats == 1) {
				if (pickedLevels.contains(getString(R.string.train_details_params_upper))) seatsInfo.setUpperCount(totalSeats);
				else if (pickedLevels.contains(getString(R.string.train_details_params_middle))) seatsInfo.setMiddleCount(totalSeats);
				else if (pickedLevels.contains(getString(R.string.train_details_params_lower))) seatsInfo.setLowerCount(totalSeats);
			} else if (pickedLevels.size() == 2) {
				// totalSeats / 2 is integer division, so Math.round changes nothing and the odd
				// passenger goes to firstSet. For example, 5 passengers give secondSet 2 and
				// firstSet 3.
				int secondSet = Math.round(totalSeats / 2);
				int firstSet = totalSeats - secondSet;
				boolean upperExist = pickedLevels.contains(getString(R.string.train_details_params_upper));
				boolean lowerExist = pickedLevels.contains(getString(R.string.train_details_params_lower));
				boolean middleExist = pickedLevels.contains(getString(R.string.train_details_params_middle));
				if (upperExist) seatsInfo.setUpperCount(firstSet);
				// Upper takes firstSet whenever it is picked. So middle gets the smaller share
				// next to upper and the larger share next to lower; for 3 passengers, middle with
				// lower gives middle 2 and lower 1.
				if (middleExist) {
					if (upperExist)
						seatsInfo.setMiddleCount(secondSet);
					else if (lowerExist)
						seatsInfo.setMiddleCount(firstSet);
				}
				if (lowerExist) seatsInfo.setLowerCount(secondSet);
			} else if (pickedLevels.size() == 3) {
				// For 3 passengers this gives 1/1/1, and for 4 it gives 2/1/1. The rest of the
				// passengers always go to the upper level.
				int upperSet = totalSeats - 2;
				int middleSet = 1;
				int lowerSet = 1;
				seatsInfo.setUpperCount(upperSet);
				seatsInfo.setMiddleCount(middleSet);
				seatsInfo.setLowerCount(lowerSet);
			}
		}
	}

	/**
	 * Инициализирует заголовок
	 */
	private void initHeader() {
		// The header shows the route and trains through the host activity; the cast requires a
		// TrainDetailsActivity.
		TrainDetailsHeaderVH.init((TrainDetailsActivity) getActivity(), trainDetailsHeaderInfo, true, listTrains, route);
	}

	/**
	 * Position of the first carriage, and also the one strip item that gets no left spacing.
	 */
	final private int FIRST_POSITION = 0;

	/**
	 * Устанавливает адаптеры для списка вагонов и параметров вагона
	 */
	private void initCarriages() {
		//настраиваем заголовок с номером вагона
		trainDetailsCarriageNumberText.setSelected(false);
		trainDetailsCarriageNumberText.setText(getString(R.string.train_carriage));
		trainDetailsCarriageNumberText.setMinWidth(getResources().getDimensionPixelSize(R.dimen.train_carriage_number_header_width));
		//логика для двухэтажных поездов
		if (isTwoStorey) {
			// The floor header exists only for two-storey trains. Otherwise it stays null, which
			// the selection callbacks check.
			carriageHeaderViewHolder = new CarriageHeaderViewHolder(getView(), new CarriageHeaderViewHolder.SelectableTextClickListener() {
				@Override
				public void onClick(@CarriageHeaderViewHolder.SelectedFloor int selected) {
					setMsg(selected + " floor selected");
					//в случае двухэтажных поездов переключение по этажам 2 страницы
					int position = selected == 1 ? recyclerViewAdapter.getSelectedItemPosition() * 2 : recyclerViewAdapter.getSelectedItemPosition() * 2 + 1;
					seatsInfo.setStorey(selected);
					trainDetailsCarriageVPE.setCurrentItem(position, true);
				}
			});
		}
		//настраиваем RecyclerView на выбор вагона
		recyclerViewAdapter = new TrainDetailsRecyclerViewAdapter(mContext, new TrainDetailsRecyclerViewAdapter.ItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				selectCarriage(position);
				// Picking a carriage always lands on its first-floor page, with the floor header
				// reset to match. For example, position 2 gives page 4 for two-storey trains and
				// page 2 otherwise.
				int currentSelectedPage = position * (isTwoStorey ? 2 : 1);
				if (carriageHeaderViewHolder != null) {
					carriageHeaderViewHolder.setSelectedFloor(1);
					seatsInfo.setStorey(1);
				}
				trainDetailsCarriageVPE.setCurrentItem(currentSelectedPage, true);
			}
		});
		trainDetailsCarriageRV.setHasFixedSize(true);
		trainDetailsCarriageRV.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
		trainDetailsCarriageRV.setAdapter(recyclerViewAdapter);
		//добавляем вертикальный divider
		final RecyclerView.ItemDecoration dividerRv = new RecyclerView.ItemDecoration() {
			Drawable mDivider = ContextCompat.getDrawable(mContext, R.drawable.line_divider);

			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Every item except the first gets left spacing, so the dividers fall between
				// numbers.
				if (parent.getChildAdapterPosition(view) != FIRST_POSITION) {
					outRect.left = getResources().getDimensionPixelSize(R.dimen.train_carriage_number_space);
				}
			}

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDraw(c, parent, state);
				int top = parent.getPaddingTop();
				int bottom = parent.getHeight() - parent.getPaddingBottom();
				final int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					final View child = parent.getChildAt(i);
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Each divider is drawn just right of a visible child, between the top and
					// bottom padding edges.
					final int left = child.getRight() + params.rightMargin;
					final int right = left + mDivider.getIntrinsicWidth();

					mDivider.setBounds(left, top, right, bottom);
					mDivider.draw(c);
				}
			}
		};
		trainDetailsCarriageRV.addItemDecoration(dividerRv);
		//устанавливаем видимое количество итемов
		trainDetailsCarriageRV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (trainDetailsCarriageRV != null && trainDetailsCarriageRV.getLayoutManager() instanceof LinearLayoutManager) {
					LinearLayoutManager manager = ((LinearLayoutManager)trainDetailsCarriageRV.getLayoutManager());
					// Only completely visible items count. For example, first fully visible 2 and
					// last 5 give 4.
					int fullVisibleItemCount = manager.findLastCompletelyVisibleItemPosition() - manager.findFirstCompletelyVisibleItemPosition() + 1; //+1 потому что позиция начинается с 0

					recyclerViewAdapter.setVisibleItemCount(fullVisibleItemCount);
				}
			}
		});
		//устанавливаем ViewPagerEx
		animationIn = AnimationUtils.loadAnimation(mContext, R.anim.from_bottom_in_vertical);
		Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.to_bottom_in_vertical);
		trainDetailsCarriageVPE.setInAnimation(animationIn);
		trainDetailsCarriageVPE.setOutAnimation(animationOut);
		trainDetailsCarriageVPE.setScrollEnabled(true);
		trainDetailsCarriageVPE.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Set while the user drags and cleared when scrolling goes idle. Page changes caused
			// by setCurrentItem from the strip or the floor header are therefore not fed back into
			// the selection.
			boolean isManualScroll = false;
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Runs for every page change, whether it was manual or not.
				trainDetailsPagerAdapter.setCurrentItem(position);
				if (isManualScroll) {
					if (!isTwoStorey) { //для одноэтажных вагонов, всегда выбираем первый этаж
						// For single-storey trains the page index equals the carriage position.
						recyclerViewAdapter.setSelected(position);
						selectCarriage(position);
						seatsInfo.setStorey(1);
					} else {/** решение для двухэтажных вагонов */
						// A swipe moves one page. From floor 1 it lands on the same carriage's
						// floor 2 or on the previous carriage's floor 2. From floor 2 it lands on
						// the same carriage's floor 1 or on the next carriage's floor 1. For
						// example, carriage 2 floor 1 is page 4: page 5 keeps carriage 2, while
						// page 3 selects carriage 1.
						int previousSelectedNumberInHeader = recyclerViewAdapter.getSelectedItemPosition();
						int previousSelectedFloor = carriageHeaderViewHolder.getSelectedFloor();
						if (previousSelectedFloor == 1) {//был выбран первый этаж
							carriageHeaderViewHolder.setSelectedFloor(2);
							seatsInfo.setStorey(2);
							if (position != previousSelectedNumberInHeader * 2 + 1) {//значит выбрали другой вагон
								recyclerViewAdapter.setSelected(previousSelectedNumberInHeader - 1);
								selectCarriage(previousSelectedNumberInHeader - 1);
							}
						} else {
							carriageHeaderViewHolder.setSelectedFloor(1);
							seatsInfo.setStorey(1);
							if (position != previousSelectedNumberInHeader * 2) {//значит выбрали другой вагон
								recyclerViewAdapter.setSelected(previousSelectedNumberInHeader + 1);
								selectCarriage(previousSelectedNumberInHeader + 1);
							}
						}
					}
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					isManualScroll = true;
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					isManualScroll = false;
				}
			}
		});
	}

	/**
	 * выбираем вагон при выборе номера в заголовке
	 */
	private void selectCarriage(int position) {
		// Fills the params panel and seatsInfo from the carriage at this index in listCarriages;
		// the position must be in range.
		Carriage carriage = listCarriages.get(position);
		trainDetailsParamsViewHolder.setFreeSeatsText(carriage.getTotalCount());
		trainDetailsParamsViewHolder.setLowerSeatsText(carriage.getLowerCount());
		trainDetailsParamsViewHolder.setUpperSeatsText(carriage.getUpperCount());
		// The seat range comes from the first and last entries of the comma-separated seats list
		// with non-digits removed, so "12,13,14" gives 12 to 14. A failed parse leaves values at
		// 0, and an empty string fails and gives 0 to 0.
		String[] allSeats = carriage.getSeats().split(",");
		int start = 0, end = 0;
		try {
			start = Integer.valueOf(allSeats[0].replaceAll("[^0-9]+", ""));
			end = Integer.valueOf(allSeats[allSeats.length - 1].replaceAll("[^0-9]+", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		trainDetailsParamsViewHolder.setRangeInit(start, end);
		// An end of 0 means there is no usable range, so the range control is hidden.
		trainDetailsParamsViewHolder.setRangeVisibility(end > 0 ? true : false);
		seatsInfo.setCarriageNumber(carriage.getNumber());
		seatsInfo.setCarriageIndex(carriage.getIndex());
		// Level options are rebuilt for each carriage, which drops earlier level checks.
		setParamsChecked(position);
	}

	/**
	 * На основе позиции выбранного вагона
	 * разметить параметры вагона
	 */
	private void setParamsChecked(int position) {
		// Side berths are counted with the main ones, and null middle counts are treated as zero.
		Carriage carriage = listCarriages.get(position);
		//считаем количество
		int upperCount = carriage.getUpperCount() + carriage.getSideUpperCount();
		int lowerCount = carriage.getLowerCount() + carriage.getSideLowerCount();
		int middleCount = (carriage.getMiddleCount() != null ? carriage.getMiddleCount() : 0) + (carriage.getSideMiddleCount() != null ? carriage.getSideMiddleCount() : 0);
		//проверяем видимость блоков
		trainDetailsParamsViewHolder.setUpperLowerVisibility(upperCount != 0 || lowerCount != 0);
		trainDetailsParamsViewHolder.setMiddleSeatVisibility(middleCount > 0 ? true : false);
		//вычисляем что нужно выделить
		if (trainDetailsParamsViewHolder.ifCheckedMustBeVisibile(upperCount > 0 && lowerCount > 0)) {
			currentParamsLevelList = new ArrayList<>();
			if (upperCount > 0) {
				currentParamsLevelList.add(getString(R.string.train_details_params_upper));
			}
			if (middleCount > 0) {
				currentParamsLevelList.add(getString(R.string.train_details_params_middle));
			}
			if (lowerCount > 0) {
				currentParamsLevelList.add(getString(R.string.train_details_params_lower));
			}
			trainDetailsParamsCheckableLayout.removeAllViews();
			for (int i = 0; i < currentParamsLevelList.size(); i++) {
				// Options are added unchecked, in the order upper, middle, lower.
				trainDetailsParamsCheckableLayout.addView(false, new SpannableString(currentParamsLevelList.get(i)), null, null);
			}
		}
	}

	/**
	 * повторная инициализация вагонов, TrainDetailsRecyclerViewAdapter и TrainDetailsPagerAdapter
	 */
	private void invalidateCarriages(String serviceGrade, final int seatSeatIndex) {
		// Rebuilds everything tied to the checked seat set. listCarriages is narrowed first. A
		// fresh listCarriageViews is captured so the asynchronous picture callback can tell
		// whether it is still current.
		final int trainIndex = setListCarriageNumbers(serviceGrade, seatSeatIndex);
		listCarriageViews = new ArrayList<>();
		final List<TrainDetailsCarriageView> carriageViews = listCarriageViews;
		// Sized now, so the callback builds views for exactly the carriages listed at this moment.
		final int items[] = new int[listCarriages.size()];
		SeatSet seatSet = fullData.getData().getSeatSetByIndexAndTrainIndex(trainIndex, seatSeatIndex);
		// Only the seat set's first carriage is checked for a scheme.
		if (isHasSchema(seatSet)) {
			trainDetailsParamsFragmentRoot.setVisibility(View.INVISIBLE);
			PicturesHolder.getInstance().getListTrainDetailsPictureInfoHoldersAsync(new PicturesHolder.ParcerListener() {
				@Override
				public void onComplete(List<TrainDetailsPictureInfoHolder> list) {
					// Drops the result if a later call replaced the list or the view has been
					// unbound.
					if (listCarriageViews != carriageViews || trainDetailsCarriageVPE == null) return;
					for (int i = 0; i < items.length; i++) {
						addCarriage(trainIndex, i, seatSeatIndex, list);
					}
					trainDetailsPagerAdapter = new TrainDetailsPagerAdapter(listCarriageViews);
					trainDetailsCarriageVPE.setAdapter(trainDetailsPagerAdapter);
					// Pages follow listCarriages order, two per carriage for two-storey trains,
					// matching the strip positions.
					trainDetailsCarriageVPE.setVisibility(View.VISIBLE, false);
				}
			});
			// With a scheme both views exist, so the switch item is shown.
			showMenu();
		} else {
			trainDetailsParamsFragmentRoot.setVisibility(View.VISIBLE);
			trainDetailsCarriageVPE.setVisibility(View.GONE, false);
			hideMenu();
		}
		for (int i = 0; i < items.length; i++) {
			items[i] = listCarriages.get(i).getNumber();
		}
		recyclerViewAdapter.setItems(items);
		// Earlier seats are dropped because they belonged to the previous seat set.
		seatsInfo.clearSelection();
		seatsInfo.setTrainIndex(trainIndex);
		seatsInfo.setSeatSetIndex(seatSeatIndex);
		// Needs at least one matching carriage; an empty listCarriages throws here.
		selectCarriage(FIRST_POSITION);
	}

	private boolean isHasSchema(SeatSet seatSet) {
		// Also throws if the seat set has no carriages.
		return seatSet.getCarriages().get(0).getSchemaJson() != null;
	}

	/**
	 * trainNumber receives the train index from setListCarriageNumbers. For two-storey trains the
	 * floor 2 view is added right after floor 1.
	 */
	private void addCarriage(int trainNumber, int itemPosition, int seatSeatIndex, List<TrainDetailsPictureInfoHolder> list) {
		listCarriageViews.add(new TrainDetailsCarriageView(mContext, trainNumber, listCarriages.get(itemPosition).getNumber(), seatSeatIndex, 1, list, this));
		if (isTwoStorey)
			listCarriageViews.add(new TrainDetailsCarriageView(mContext, trainNumber, listCarriages.get(itemPosition).getNumber(), seatSeatIndex, 2, list, this));
	}

	private void setMsg(String msg) {
		CommonUtils.logD(TAG, msg);
	}

	/**
	 * показывает Snackbar с сообщением
	 */
	private void showSnackBar(String msg) {
		// Keeps at most one Snackbar on screen.
		if (snackBar != null)
			snackBar.dismiss();
		snackBar = Snackbar.make(trainDetailsCoordinator, msg, Snackbar.LENGTH_LONG);
		snackBar.show();
	}

	/**
	 * (создается фиктивный пример нажатого класса по тому на который мы нажали)
	 * Создается фэйковый checked
	 * фэйковый выезжает из реального
	 */
	private void setFakeCheckedView(View v) {
		// Replaces the fake container's content with a fresh item view that copies text, checkbox
		// visibility and tag data from the tapped item.
		trainDetailsFakeCheckedView.removeAllViews();
		View fakeView = LayoutInflater.from(mContext).inflate(R.layout.train_details_checkable_item, trainDetailsFakeCheckedView, true);
		TrainDetailsCheckableLinearLayout.CheckableViewHolder realViewHolder = (TrainDetailsCheckableLinearLayout.CheckableViewHolder) v.getTag();
		TrainDetailsCheckableLinearLayout.CheckableViewHolder fakeViewHolder = new TrainDetailsCheckableLinearLayout.CheckableViewHolder(fakeView);
		//видимость чекбокса копируем с реального, если его нет - скрываем
		if (fakeViewHolder.checkBox != null)
			fakeViewHolder.checkBox.setVisibility(realViewHolder.checkBox != null ? realViewHolder.checkBox.getVisibility() : View.INVISIBLE);
		fakeViewHolder.id = realViewHolder.id;
		fakeViewHolder.firstText.setText(realViewHolder.firstText.getText());
		if (fakeViewHolder.secondText != null)
			fakeViewHolder.secondText.setText(realViewHolder.secondText != null ? realViewHolder.secondText.getText() : "");
		fakeViewHolder.description = realViewHolder.description;
		fakeViewHolder.serviceGrade = realViewHolder.serviceGrade;
		//задаем параметры позиции
		CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) trainDetailsFakeCheckedView.getLayoutParams();
		p.setAnchorId(v.getId());
		p.anchorGravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		p.setBehavior(new TrainDetailsFragmentBehavior());
		trainDetailsFakeCheckedView.setLayoutParams(p);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) trainDetailsContainer.getLayoutParams();
		AppBarLayout.Behavior b = (AppBarLayout.Behavior) params.getBehavior();
		if (b != null) {
			// Ending the nested scroll makes the app bar behavior settle after the check.
			b.onStopNestedScroll(trainDetailsCoordinator, trainDetailsContainer, trainDetailsCarriageRV);
		}
	}

	@OnClick(R.id.train_details_pay_btn)
	public void onClick() {
		// Looks up the seat set last stored in seatsInfo.
		SeatSet seatSet = fullData.getData().getSeatSetByIndexAndTrainIndex(seatsInfo.getTrainIndex(), seatsInfo.getSeatSetIndex());
		// && binds before ||. The purchase step opens directly when enough seats are selected or
		// when the seat set has no scheme; otherwise a confirmation dialog asks first.
		if (seatsInfo.getSeats() != null && seatsInfo.getSeats().length >= fullData.getData().getRequest().getSeats() || !isHasSchema(seatSet)) {
			toRailwayBuyActivity();
		} else {
			DialogHelper.bildProgressDialog(
				mContext,
				"Вы не выбрали все места.\nПродолжить?",
				false,
				false,
				mContext.getString(R.string.common_ok),
				mContext.getString(R.string.common_cancel),
				new DialogHelper.DialogActions() {
					@Override
					public void onNegativeAction(DialogInterface dialog, int id) {
						dialog.dismiss();
					}

					@Override
					public void onPositiveAction(DialogInterface dialog, int id) {
						toRailwayBuyActivity();
						dialog.dismiss();
					}
				}).show();
		}
	}

	private void toRailwayBuyActivity() {
		// Passes the compartment gender choice to the railway validator before leaving.
		IPassengersValidator validator = App.getInstance().model.bookingHolder.getCurrentValidator();
		if (validator instanceof RailwayPassengersValidatorImpl && seatsInfo != null) {
			((RailwayPassengersValidatorImpl) validator).filterGender = seatsInfo.getGenderCoupeType();
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_SEATS_INFO, seatsInfo);
		if (interfaceTrainDetailsActivity != null)
			interfaceTrainDetailsActivity.toRailwayBuyActivity(bundle);
	}

	/**
	 * Stores the latest seat selection in seatsInfo, clears the selection in every carriage view
	 * with a different carriage index, and reports the counts in a Snackbar.
	 */
	@DebugLog
	@Override
	public void onSeatSelected(int carriageNumber, int trainIndex, int seatSetIndex, int carriageIndex, Integer[] seats, int storey, boolean bedding, int lowerCount, int upperCount, int totalCount, int middleCount, int genderCoupeType) {
		// Unboxes the seats; a null element would throw.
		int ss[] = new int[seats.length];
		for (int i = 0; i < seats.length; i++) {
			ss[i] = seats[i];
		}
		seatsInfo.build(trainIndex, seatSetIndex, carriageIndex, ss, storey, lowerCount, upperCount, middleCount, genderCoupeType);
		for (int i = 0; i < listCarriageViews.size(); i++) {//снимаем выделение с остальных вагонов
			if (listCarriageViews.get(i).getCarriageIndex() != carriageIndex) {
				listCarriageViews.get(i).clearSelection();
			}
		}
		String lower = mContext.getResources().getQuantityString(R.plurals.train_details_array_lower_seat_hint, lowerCount, lowerCount);
		String upper = mContext.getResources().getQuantityString(R.plurals.train_details_array_upper_seat_hint, upperCount, upperCount);
		String middle = mContext.getResources().getQuantityString(R.plurals.train_details_array_middle_seat_hint, middleCount, middleCount);
		String total = mContext.getResources().getQuantityString(R.plurals.train_details_array_total_seat_hint, totalCount, totalCount);
		// The message uses the total count when it is non-zero. Otherwise it lists upper and
		// lower, plus middle when the seat set's first carriage has middle or side-middle seats.
		boolean isSomethingSelected = upperCount > 0 || lowerCount > 0 || totalCount > 0 || middleCount > 0;
		String s = String.format("%s, %s", upper, lower);
		int middleCountFromServer = fullData.getData().getSeatSetByIndexAndTrainIndex(trainIndex, seatSetIndex).getCarriages().get(0).getMiddleCount() != null ?
			fullData.getData().getSeatSetByIndexAndTrainIndex(trainIndex, seatSetIndex).getCarriages().get(0).getMiddleCount() : 0;
		int sideMiddleCountFromServer = fullData.getData().getSeatSetByIndexAndTrainIndex(trainIndex, seatSetIndex).getCarriages().get(0).getSideMiddleCount() != null ?
			fullData.getData().getSeatSetByIndexAndTrainIndex(trainIndex, seatSetIndex).getCarriages().get(0).getSideMiddleCount() : 0;
		int totalMiddleCount = middleCountFromServer + sideMiddleCountFromServer;
		//если у поезда есть средние места то доавляются к сообщению
		String s1 = totalMiddleCount > 0 ? String.format("%s, %s, %s", upper, lower, middle) : s;
		showSnackBar(isSomethingSelected ? String.format(mContext.getString(R.string.train_details_selected_hint), totalCount != 0 ? total : s1) : mContext.getString(R.string.train_details_nothing_selected));
	}
	private Animation animationIn;

	/**
	 * Two selectable floor labels, one of which is selected at a time, starting on floor 1.
	 */
	static class CarriageHeaderViewHolder implements View.OnClickListener {

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({FIRST_FLOOR_SELECTED, SECOND_FLOOR_SELECTED})
		public @interface SelectedFloor {
		}

		@Bind(R.id.train_details_carriage_first_floor)
		TextView firstSelectableTV;
		@Bind(R.id.train_details_carriage_second_floor)
		TextView secondSelectableTV;
		@Bind(R.id.train_details_carriage_floors_container)
		LinearLayout container;
		private SelectableTextClickListener listener;
		static final int FIRST_FLOOR_SELECTED = 1;
		static final int SECOND_FLOOR_SELECTED = 2;

		public CarriageHeaderViewHolder(View v, SelectableTextClickListener listener) {
			ButterKnife.bind(this, v);
			this.listener = listener;
			firstSelectableTV.setOnClickListener(this);
			secondSelectableTV.setOnClickListener(this);
			firstSelectableTV.setSelected(true);
			container.setVisibility(View.VISIBLE);
		}

		private void toggleSelection() {
			firstSelectableTV.setSelected(!firstSelectableTV.isSelected());
			secondSelectableTV.setSelected(!secondSelectableTV.isSelected());
		}

		/**
		 * Any value other than FIRST_FLOOR_SELECTED selects the second floor.
		 */
		public void setSelectedFloor(@SelectedFloor int selected) {
			firstSelectableTV.setSelected(selected == FIRST_FLOOR_SELECTED);
			secondSelectableTV.setSelected(!(selected == FIRST_FLOOR_SELECTED));
		}

		@SelectedFloor
		public int getSelectedFloor() {
			return firstSelectableTV.isSelected() ? FIRST_FLOOR_SELECTED : SECOND_FLOOR_SELECTED;
		}

		@Override
		public void onClick(View v) {
			// A tap on the floor already selected is ignored. The listener is told the new floor
			// before the labels flip.
			if (!v.isSelected()) {
				listener.onClick(v.getId() == firstSelectableTV.getId() ? FIRST_FLOOR_SELECTED : SECOND_FLOOR_SELECTED);
				toggleSelection();
			}
		}

		interface SelectableTextClickListener {
			void onClick(@CarriageHeaderViewHolder.SelectedFloor int selected);
		}

	}


	/**
	 * класс который используется для инициализации TrainDetailsCheckableLinearLayout
	 */
	static class ServiceGradeVH {

		private String originalServiceGrade;
		private boolean checked;
		private double price;
		private String description;
		private int seatSetIndex;
		private int passengersCount;

		/**
		 * @param checked           нужно ли отмечать view
		 * @param originalGrade     класс обслуживания
		 * @param seatSetIndex      индекс набора мест
		 * @param price             цена, из неё формируем подсказку
		 * @param description       подсказка
		 * @param passengersCount   количество пассажиров
		 */
		public ServiceGradeVH(boolean checked, String originalGrade, int seatSetIndex, double price, String description, int passengersCount) {
			this.checked = checked;
			originalServiceGrade = originalGrade;
			this.seatSetIndex = seatSetIndex;
			this.price = price;
			this.description = description;
			this.passengersCount = passengersCount;
		}

		public boolean isChecked() {
			return checked;
		}

		public String getOriginalServiceGrade() {
			return originalServiceGrade;
		}

		/**
		 * Builds "from <price> <ruble sign>", with the price rounded half up, so 1234.5 gives
		 * 1235. With more than one passenger an extra hint string is appended.
		 */
		public Spanned getPriceHint() {
			SpannedStringBuilder sb = new SpannedStringBuilder(App.getInstance());
			sb.append(R.string.common_from_price);
			sb.append(" " + String.valueOf((int) Math.round(price)) + " ");
			sb.appendCurrencySymbol(OzonCurrency.RUB, R.style.TrainDetailsDefaultText);
			if (passengersCount > 1) {
				sb.append(" ").append(R.string.train_details_service_grade_price_hint);
			}
			return sb.build();
		}

		public String getDescription() {
			return description;
		}

		public int getSeatSetIndex() {
			return seatSetIndex;
		}
	}

}
