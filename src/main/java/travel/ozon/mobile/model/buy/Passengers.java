package travel.ozon.mobile.model.buy;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.model.buy.dto.Document;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PassengerFromServer;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.RefreshTokenPerformerModel;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.common.preferences.StringPreference;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.view.buy.IPassengersValidator;
import travel.ozon.mobile.view.common.PassengersRaceivedEvent;

/**
 * Модель данных пассажиров.
 */
public class Passengers extends RefreshTokenPerformerModel<Passengers.Error, Void> {

	public enum Error {
		NotAuthorized,
	}

	/**
	 * Ids are stored as a list with the string "null" in empty slots, so a slot keeps its position
	 * across restarts.
	 */
	public static final String KEY_SELECTED_PASSENGERS_IDS = "selectedPassengersIds";

	/**
	 * Список выбранных в данный момент для покупки пассажиров.
	 */
	private Passenger[] mSelectedPassengers;

	private final PassengersDatabaseModel mPassengersDatabaseModel;
	private final StringPreference mSelectedPassengersIds = new StringPreference(KEY_SELECTED_PASSENGERS_IDS, null); // идентификаторы выбранных для покупки пассажиров

	private int mImportedPassengersCount;

	private int mPassengersForImportCount;

	public Passengers(RefreshToken refreshToken, PassengersDatabaseModel passengersDatabaseModel) {
		super(refreshToken, Error.NotAuthorized);
		mPassengersDatabaseModel = passengersDatabaseModel;
	}

	public PassengersDatabaseModel getPassengersDatabaseModel() {
		return mPassengersDatabaseModel;
	}

	/**
	 * Запрашиваем данные из базы напрямую в текущем потоке, поэтому выполнять запрос рекомендуется только
	 * в отдельном потоке (например в Loader).
	 *
	 * @param id идентификатор пассажира
	 * @return пассажир
	 */
	public Passenger requestPassengerSync(String id) {
		return mPassengersDatabaseModel.getPassenger(id);
	}

	public void onAuthorized(String previousUserId, String newUserId) {
		// при авторизации очищаем информацию о выбранных пассажирах
		mSelectedPassengers = null;

		// пассажирам без пользователя назначаем идентификатор авторизовавшегося пользователя
		if (previousUserId == null) {
			mPassengersDatabaseModel.updatePassengersUserIdWhereIsNull(newUserId);
		}
	}

	/**
	 * Очищает информацию о выбранных пассажирах.
	 */
	public void clearSelectedPassengers() {
		mSelectedPassengers = null;
		mSelectedPassengersIds.clear();
	}

	/**
	 * Запрашиваем данные с сервера.
	 *
	 * @param afterAuthorization истина, если запрос данных происходит после авторизации
	 */
	public void requestPassengersFromServer(final boolean afterAuthorization) {
		// The server request runs inside requestWithRefreshToken; afterAuthorization is passed
		// through unchanged.
		requestWithRefreshToken(null, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				startRequest(mWebClient.requestPassengers(new ModelHandler<List<PassengerFromServer>>(new TypeToken<List<PassengerFromServer>>() {}.getType(), Passengers.this) {
					@Override
					public void onReceiveValidResult(List<PassengerFromServer> passengersFromServer) {
						// Progress counters are reset before the import starts, so
						// getImportedPassengersCount and getPassengersForImportCount describe only
						// this response.
						mImportedPassengersCount = 0;
						mPassengersForImportCount = passengersFromServer.size();

						// ответ от сервера получаем, но обрабатываем его в асинхронном таске
						new ImportPassengersTask().execute(passengersFromServer);

						// сигналим в шину, что приняли список пассажиров с сервера (импортировать его ещё должны, но реакции на прием сейчас уже можно давать)
						EventBus.getDefault().post(new PassengersRaceivedEvent());
					}
				}));
			}
		});
	}

	/**
	 * В процессе обработки пассажиров, полученных с сервера, число пассажиров, которых уже обработали.
	 *
	 * @return число пассажиров уже обработанных
	 */
	public int getImportedPassengersCount() {
		return mImportedPassengersCount;
	}

	/**
	 * В процессе обработки пассажиров, полученных с сервера, число пассажиров всего для обработки.
	 *
	 * @return число пассажиров всего
	 */
	public int getPassengersForImportCount() {
		return mPassengersForImportCount;
	}

	/**
	 * Возвращает список выбранных в текущий момент для покупки пассажиров, при необходимости инициализируя данные (используем null
	 * там, где не назначили выбранного пассажира).
	 *
	 * @return список выбранных для покупки пассажиров
	 */
	public Passenger[] getSelectedPassengers() {
		// The field is assigned before saveSelectedPassengers runs; that method calls back into
		// this getter, so the order prevents it from rebuilding again.
		if (mSelectedPassengers == null) {
			List<String> selectedPassengerIdsBuffer = mSelectedPassengersIds.getAsStringList();
			if (selectedPassengerIdsBuffer == null) {
				// With no saved ids the array is sized from the search counts. For example, 2
				// adults, 1 child and 1 infant give 4 empty slots, saved as four "null" entries.
				int passengersCount = Preferences.INSTANCE.adultCount.get() + Preferences.INSTANCE.childCount.get();
				mSelectedPassengers = new Passenger[passengersCount + Preferences.INSTANCE.infantCount.get()];
				saveSelectedPassengers();
			} else {
				mSelectedPassengers = new Passenger[selectedPassengerIdsBuffer.size()];

				// получаем из базы данные по всем выбранным пассажирам
				Set<String> buffer = new HashSet<>();
				for (String id : selectedPassengerIdsBuffer) {
					if (!id.equals("null")) {
						buffer.add(id);
					}
				}
				if (!buffer.isEmpty()) {
					List<Passenger> selectedPassengersBuffer = mPassengersDatabaseModel.getPassengers(buffer);
					for (int p = 0; p < mSelectedPassengers.length; p++) {
						Passenger bufferPassenger;
						// A saved id that is no longer in the database leaves its slot null. The
						// save below then writes "null" for it.
						if (!selectedPassengerIdsBuffer.get(p).equals("null") && (bufferPassenger = getPassengerById(selectedPassengersBuffer, selectedPassengerIdsBuffer.get(p))) != null) {
							mSelectedPassengers[p] = bufferPassenger;
						} else {
							mSelectedPassengers[p] = null;
						}
					}
				}
				saveSelectedPassengers();
			}
		}
		return mSelectedPassengers;
	}

	/**
	 * Возвращает идентификаторы выбранных пассажиров.
	 *
	 * @return множество идентификаторов выбранных пассажиров
	 */
	public Set<String> getSelectedPassengersIds() {
		Set<String> selectedPassengersIds = new HashSet<>();
		for (Passenger selectedPassenger : getSelectedPassengers()) {
			if (selectedPassenger != null) {
				selectedPassengersIds.add(selectedPassenger.id);
			}
		}
		return selectedPassengersIds;
	}

	/**
	 * Возвращает выбранного пассажира для покупки.
	 *
	 * @param selectedPassengerPosition позиция пассажира
	 * @return выбранный для покупки пассажир
	 */
	public Passenger getSelectedPassengerByPosition(int selectedPassengerPosition) {
		return getSelectedPassengers()[selectedPassengerPosition];
	}

	/**
	 * Поиск подходящего пассажира в массиве.
	 *
	 * @param passengers массив в котором выполняем поиск
	 * @param passengerId идентификатор пассажира, которого ищем
	 * @return найденный пассажир, либо null
	 */
	private Passenger getPassengerById(List<Passenger> passengers, String passengerId) {
		for (Passenger passenger : passengers) {
			if (passengerId.equals(passenger.id)) {
				return passenger;
			}
		}
		return null;
	}

	/**
	 * Сохраняет информацию в локальное хранилище об идентификаторы выбранных пассажиров для покупки.
	 */
	private void saveSelectedPassengers() {
		List<String> ids = new ArrayList<>();
		// The array length, and so the stored list length, never changes here; each null slot is
		// written as the string "null".
		for (int p = 0; p < getSelectedPassengers().length; p++) {
			Passenger passenger = getSelectedPassengers()[p];
			ids.add(passenger == null ? "null" : passenger.id);
		}
		mSelectedPassengersIds.setAsStringList(ids);
	}

	/**
	 * Проверяет, что пассажир с таким идентификатором выбран на покупку.
	 *
	 * @param id идентификатор пассажира
	 * @return истина, если пассажир выбран для покупки
	 */
	public boolean isPassengerSelected(String id) {
		return getSelectedPassengersIds().contains(id);
	}

	/**
	 * Запрашиваем добавление/измение данных о пассажире в базу (синхронно, лучше выполнять в Loader)
	 * (если изменение - сохраняем изменения в базу, если добавление - добавляем в базу).
	 *
	 * @param passenger параметры изменения
	 */
	public void requestChangeSync(Passenger passenger) {
		mPassengersDatabaseModel.insertOrUpdatePassenger(passenger);

	}

	/**
	 * Запоминает выбранных пассажиров для покупки.
	 *
	 * @param passenger выбранный пассажир
	 * @param passengerPosition позиция пассажира
	 */
	public void selectPassenger(Passenger passenger, int passengerPosition) {
		// Positions index the array built by getSelectedPassengers, so passengerPosition must be
		// below its length.
		getSelectedPassengers()[passengerPosition] = passenger;
		saveSelectedPassengers();
	}

	/**
	 * Запрашиваем удаление пассажира из базы (синхронно, лучше выполнять в Loader).
	 *
	 * @param id идентификатор пассажира для удаления
	 */
	public void requestRemovePassengerSync(String id) {
		mPassengersDatabaseModel.removePassenger(id);

		// отстыковываем пассажира, если он выбран на покупку
		for (int i = 0; i < getSelectedPassengers().length; i++) {
			Passenger passenger = getSelectedPassengers()[i];
			if (passenger != null && passenger.id.equals(id)) {
				getSelectedPassengers()[i] = null;
				saveSelectedPassengers();
				break;
			}
		}
	}

	/**
	 * Возвращает пассажира по идентификатору документа.
	 *
	 * @param documentId идентификатор документа
	 * @return пассажир, либо null, если нет
	 */
	public Passenger requestPassengerByDocumentSync(String documentId) {
		return mPassengersDatabaseModel.getPassengerByDocument(documentId);
	}

	/**
	 * Сброс выбора пассажиров на покупку
	 */
	public void unselectPassengers() {
		// Setting the preference to null makes the next getSelectedPassengers rebuild empty slots
		// from the search counts.
		mSelectedPassengersIds.set(null);
		mSelectedPassengers = null;
	}

	/**
	 * Обновляет список выбранных для покупки пассажиров с учетом их возрастной категории.
	 *
	 * @param adultCount  количество взрослых, которых нужно сохранить
	 * @param childCount  количество детей, которых нужно сохранить
	 * @param infantCount количество младенцев, которых нужно сохранить
	 * @param validator валидатор сохранения пассажиров с учетом фильтров пассажиров
	 */
	@DebugLog
	public void updateSelectedPassengers(int adultCount, int childCount, int infantCount, IPassengersValidator validator) {
		// Passengers are counted in array order, so earlier slots win a category's places. For
		// example, with 1 adult, 0 children and 1 infant, [adult, adult, infant, infant] resets
		// slots 1 and 3.
		int infantProcessed = 0;
		int childProcessed = 0;
		int adultProcessed = 0;

		// Positions are only collected during the scan and reset afterwards, so the counting sees
		// the selection as it was on entry.
		List<Integer> passengersPositionsForResetSelection = new ArrayList<>();

		for (int p = 0; p < getSelectedPassengers().length; p++) {
			Passenger passenger = getSelectedPassengers()[p];
			if (passenger != null) {
				// A passenger failing the validator or the gender check is dropped whatever places
				// are left.
				if (!validator.isValid(passenger) || !validator.isValidForGender(passenger)) {
					passengersPositionsForResetSelection.add(p); // на данный момент пассажир выбран, но не подходит по условиям
				} else {
					Passenger.AgeType passengerType = validator.getAgeType(passenger);
					if (passengerType == Passenger.AgeType.Infant) {
						if (infantProcessed != infantCount || childProcessed != childCount) {
							// младенцы
							if (infantProcessed < infantCount) {
								infantProcessed++;
								continue;
							}
							// An infant beyond the infant places takes a child place. This branch
							// is reached only while places are still open in at least one of the
							// two categories.
							childProcessed++; // мест для младенцев не осталось - учитываем как детей
						} else {
							passengersPositionsForResetSelection.add(p);
						}
					} else if (passengerType == Passenger.AgeType.Adult) {
						// взрослые

						if (adultProcessed != adultCount) {
							adultProcessed++;
						} else {
							passengersPositionsForResetSelection.add(p);
						}
					} else {
						// дети

						if (childProcessed != childCount) {
							childProcessed++;
						} else {
							passengersPositionsForResetSelection.add(p);
						}
					}
				}
			}
		}

		for (Integer passengersPositionForResetSelection : passengersPositionsForResetSelection) {
			selectPassenger(null, passengersPositionForResetSelection); // сбрасываем выбор
		}
	}

	/**
	 * Удаляет всех пассажиров из выбора и из базы данных
	 */
	public void requestRemoveAllPassengersSync() {
		mPassengersDatabaseModel.removeAllPassengers();
		unselectPassengers();
	}

	/**
	 * Таск импортирует список пользователей, полученный с сервера.
	 */
	private class ImportPassengersTask extends AsyncTask<List<PassengerFromServer>, Integer, Void> {
		@Override
		protected Void doInBackground(List<PassengerFromServer>... params) {
			// All inserts, updates and removals of this import run in one transaction, committed
			// only at the end.
			mPassengersDatabaseModel.beginTransaction();

			List<PassengerFromServer> receivedPassengers = params[0];

			Set<String> answeredAddedPassengersIds = new HashSet<>();

			for (int p = 0; p < receivedPassengers.size(); p++) {
				PassengerFromServer receivedPassenger = receivedPassengers.get(p);

				// A passenger without documents produces no rows but still advances the progress
				// count.
				if (receivedPassenger.documents == null || receivedPassenger.documents.isEmpty()) {
					publishProgress(p + 1);
					continue;
				}

				for (Document document : receivedPassenger.documents) {
					// Each document becomes its own local passenger, matched to existing rows by
					// documentId rather than by passenger id.
					Passenger passenger = new Passenger(receivedPassenger, document);

					answeredAddedPassengersIds.add(passenger.documentId);

					Passenger existsPassenger = requestPassengerByDocumentSync(passenger.documentId);
					if (existsPassenger == null) {
						existsPassenger = passenger;
						// New rows take the current user id. Existing rows keep theirs and are
						// rewritten only when their content differs.
						existsPassenger.userId = Preferences.INSTANCE.userId.get();
					} else {
						if (!existsPassenger.contentEquals(passenger)) {
							// если получили новые данные, обновляем данные имеющегося пользователя receivedPassenger (если изменились)
							existsPassenger.setData(receivedPassenger, document);
						}
					}

					mPassengersDatabaseModel.insertOrUpdatePassenger(existsPassenger);
				}

				publishProgress(p + 1);
			}

			// удаление удаленных пассажиров

			List<String> passengersIdsForRemove = new ArrayList<>();
			// Stored server passengers whose documentId was absent from this response are removed.
			// Ids are collected first and deleted only after the cursor is closed.
			DatabaseBase.CursorWrapper cursor = mPassengersDatabaseModel.getServerPassengersCursor();
			while (cursor.moveToNext()) {
				Passenger passenger = mPassengersDatabaseModel.getPassengerFromCursor(cursor);
				if (!answeredAddedPassengersIds.contains(passenger.documentId)) {
					passengersIdsForRemove.add(passenger.id);
				}
			}
			cursor.close();

			for (String passengerIdForRemove : passengersIdsForRemove) {
				mPassengersDatabaseModel.removePassenger(passengerIdForRemove);
			}

			mPassengersDatabaseModel.endTransactionSuccessful();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress is the count of server entries processed, not of rows written.
			mImportedPassengersCount = values[0];
			notifyListeners(); // сигнализируем о том, что импортировали пассажиров
		}

		@Override
		protected void onPostExecute(Void voids) {
			// The cached selection is dropped so the next read reloads the imported data from the
			// saved ids.
			mSelectedPassengers = null; // сбрасываем кэшированных выбранных пассажиров, чтобы подставить обновленные данные по ним

			stopRequest();
		}
	}
}
