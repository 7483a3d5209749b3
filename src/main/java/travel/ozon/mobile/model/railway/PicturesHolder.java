/*
 * Builds a list of carriage picture holders from the carriage templates stored in the railway
 * database, rendering each template's SVG off the main thread. A caller asks through
 * getListTrainDetailsPictureInfoHoldersAsync. If the list already exists it is handed back at
 * once; otherwise the listener is stored and an AsyncTask parses the templates. onPostExecute
 * caches the result in the singleton, then notifies and drops the stored listener. Templates whose
 * type contains the background-image marker get no text area; all others also get a text rectangle
 * and colour parsed from their JSON extra data.
 */
package travel.ozon.mobile.model.railway;

import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.railway.dto.TrainCarriageTemplateDataEx;
import travel.ozon.mobile.view.results.train_details.TrainDetailsPictureInfoHolder;

public class PicturesHolder {
    /**
     * Volatile so that the double-checked lock in getInstance shows other threads a fully built
     * instance.
     */
    private static volatile PicturesHolder instance;
    private List<TrainDetailsPictureInfoHolder> listTrainDetailsPictureInfoHolders;
    /**
     * Only one pending listener is kept. A second async request made before the first task
     * finishes replaces it and starts another task.
     */
    private ParcerListener listener;

    public interface ParcerListener {
        void onComplete(final List<TrainDetailsPictureInfoHolder> listTrainDetailsPictureInfoHolders);
    }

    /**
     * Reads the volatile field once into a local and locks only when it is null. It checks again
     * inside the lock so two racing threads cannot both create an instance.
     */
    public static PicturesHolder getInstance() {

        PicturesHolder localInstance = instance;
        if (localInstance == null) {
            synchronized (PicturesHolder.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PicturesHolder();
                }
            }
        }
        return localInstance;
    }

    public PicturesHolder() {
    }

    /**
     * Reads all carriages synchronously on the calling thread and starts background parsing only
     * if there is at least one. With an empty table no task runs, so a stored listener is not
     * called.
     */
    public void generate() {

        List<RailwayTrain.RailwayCarriage> list = App.getInstance().model.railwayTrainDatabaseModel.getCarriages();
        if (list != null && list.size() > 0){
            GeneratePicturesFromSVGForRailwayAsyncTask parseImageTask = new GeneratePicturesFromSVGForRailwayAsyncTask();
            parseImageTask.execute(list);
        }
    }

    public List<TrainDetailsPictureInfoHolder> getListTrainDetailsPictureInfoHolders() {
        return listTrainDetailsPictureInfoHolders;
    }


    /**
     * A null listener is allowed: it skips the callback, or on the first call just triggers
     * generation.
     */
    public void getListTrainDetailsPictureInfoHoldersAsync(final ParcerListener listener){
        if(getListTrainDetailsPictureInfoHolders()!=null){
            if(listener!=null){
                listener.onComplete(getListTrainDetailsPictureInfoHolders());
            }
            return;
        }
        this.listener = listener;
        generate();
    }


    class GeneratePicturesFromSVGForRailwayAsyncTask extends AsyncTask<List<RailwayTrain.RailwayCarriage>, Void, List<TrainDetailsPictureInfoHolder>> {

        @SafeVarargs
        @Override
        protected final List<TrainDetailsPictureInfoHolder> doInBackground(List<RailwayTrain.RailwayCarriage>... params) {
            // Presized to the input count, though skipped carriages can leave it shorter.
            List<TrainDetailsPictureInfoHolder> listTrainDetailsPictureInfoHolders = new ArrayList<>(params[0].size());

            // Iterates over a copy of the passed list rather than the list itself.
            List<RailwayTrain.RailwayCarriage> carriages = new ArrayList<>(params[0]);
            for (RailwayTrain.RailwayCarriage carriage : carriages) {

                String svgText = carriage.getSvg();
                PictureDrawable pictureDrawable = null;
                // A parse failure leaves pictureDrawable null, and the carriage is still added
                // below with a null picture.
                try {
                    SVG svg = SVG.getFromString(svgText);
                    pictureDrawable = new PictureDrawable(svg.renderToPicture());
                } catch (SVGParseException e) {
                    e.printStackTrace();
                }

                try {
                    // A null template type, a null text-rect JSON or a null rect string throws
                    // NullPointerException. It is caught below, so that carriage is left out of
                    // the result.
                    if (!carriage.getTemplateType().contains(RailwayTrain.BG_IMAGE_TYPE)) {

                        TrainDetailsPictureInfoHolder trainDetailsPictureInfoHolder;
                        TrainCarriageTemplateDataEx trainCarriageTemplateDataEx = getJsonFromTemplateToTextRect(carriage.getTextRect());
                        // For example "10,20,30,40" becomes {10,20,30,40}, and its four values go
                        // to the TextRect constructor in that order.
                        int[] rectParamsInts = parseToTextRect(trainCarriageTemplateDataEx.getTextRect());
                        TrainDetailsPictureInfoHolder.TextRect textRect = new TrainDetailsPictureInfoHolder.TextRect(rectParamsInts[0], rectParamsInts[1], rectParamsInts[2], rectParamsInts[3]);
                        TrainDetailsPictureInfoHolder.Values values = TrainDetailsPictureInfoHolder.Values.Build(textRect, trainCarriageTemplateDataEx.getTextColor());
                        trainDetailsPictureInfoHolder = new TrainDetailsPictureInfoHolder(carriage.getTemplateId(), carriage.getTemplateType(), pictureDrawable, values);

                        listTrainDetailsPictureInfoHolders.add(trainDetailsPictureInfoHolder);
                    } else {
                        TrainDetailsPictureInfoHolder trainDetailsPictureInfoHolder;
                        trainDetailsPictureInfoHolder = new TrainDetailsPictureInfoHolder(carriage.getTemplateId(), carriage.getTemplateType(), pictureDrawable, null);
                        listTrainDetailsPictureInfoHolders.add(trainDetailsPictureInfoHolder);
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }

            return listTrainDetailsPictureInfoHolders;
        }

        private TrainCarriageTemplateDataEx getJsonFromTemplateToTextRect(String textRect) {
            return App.getGson().fromJson(textRect, TrainCarriageTemplateDataEx.class);
        }

        /**
         * Expects comma-separated integers with no spaces. A non-numeric piece makes
         * Integer.valueOf throw NumberFormatException.
         */
        private int[] parseToTextRect(String textRect) {


            String[] rectParams = textRect.split(",");
            int[] rectParamsInt = new int[rectParams.length];
            for (int i = 0; i < rectParams.length; i++) {
                rectParamsInt[i] = Integer.valueOf(rectParams[i]);
            }
            return rectParamsInt;
        }

        @Override
        @DebugLog
        protected void onPostExecute(List<TrainDetailsPictureInfoHolder> list) {
            // Runs on the main thread. It caches the list so later requests return at once, and
            // clears the listener so it is called only once.
            listTrainDetailsPictureInfoHolders = list;
            if(listener!=null)
                listener.onComplete(listTrainDetailsPictureInfoHolders);
            listener = null;
        }
    }
}
