/*
 * Fetches fare conditions for a check-availability response id through TranslatePerformer. Keeps
 * the returned FareConditions for getTranslation.
 */
package travel.ozon.mobile.model.common;

import travel.ozon.mobile.model.common.dto.FareConditions;

public class TranslateModel extends ModelBase<Void,Void> {

    private FareConditions mFareConditions;


    /**
     * Valid only after the response handler has stored a result; before that the field is null.
     */
    public String getTranslation(){
        return mFareConditions.text;
    }

    public void requestTranslation(String checkResponseId){
        TranslatePerformer translatePerformer = new TranslatePerformer(this,checkResponseId, new ResponseHandler<FareConditions>(this) {
            @Override
            public void onHandle(FareConditions fareConditions) {
                mFareConditions = fareConditions;
            }
        });
        translatePerformer.start();
    }
}
