/*
 * Lists insurance policies as buttons and opens the one tapped as a PDF. The constructor reads the
 * documents snapshot from preferences. onCreateView shows either every policy or only the policies
 * of the type passed as an argument. A tap registers the fragment as the documents callback and
 * asks the shared manager for that policy's PDF. onInsuranceLoaded then writes the bytes to the
 * temporary file and hands it to an external viewer. The static helpers group the policies by type
 * and count one group.
 */
package travel.ozon.mobile.view.start;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.DocumetsUpdateManager;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.InsurancesType;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.view.common.BaseFragment;

public class InsuranceChooseFragment extends BaseFragment implements View.OnClickListener, DocumetsUpdateManager.IDocuments {
    @Bind(R.id.buttons_layout)
    LinearLayout buttonsLayout;
    public static final String TAG = "InsuranceChooseFragment";

    /**
     * Argument key for the insurance type; when the argument is absent, every policy is shown.
     */
    public static final String INSURANCE_TYPE_KEY = "InsuranceTypeKey";
    private DocumentsResponseType currentDoc;

    public InsuranceChooseFragment() {
        // The snapshot is read when the fragment is constructed, so it reflects whatever the last
        // order screen saved before this fragment was created.
        currentDoc = App.getGson().fromJson(Preferences.INSTANCE.documentCurrentOrder.get(), DocumentsResponseType.class); // получаем данные для идентификации документов
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.insurance_choose_fragment, container, false);
        ButterKnife.bind(this, view);
        // getArguments must be non-null here, so the fragment always needs an arguments bundle,
        // even without a type.
        String insuranceType = getArguments().getString(INSURANCE_TYPE_KEY);

        if (currentDoc != null && currentDoc.insurances != null) {
            if (insuranceType != null) { // если задан тип страховки, показываем страховки этого типа
                // For a given type, the list comes from getFullinsurances and not from the raw
                // insurances, and only entries with an equal type become buttons.
                ArrayList<InsurancesType> fullInsurances = DocumetsUpdateManager.getFullinsurances((ArrayList<InsurancesType>) currentDoc.insurances);
                for (InsurancesType insurance : fullInsurances) {
                    if (insurance.type.equals(insuranceType)) {
                        setDocumentsButton(insurance);
                    }
                }
            } else { // иначе показываем все страховки
                for (InsurancesType insurance : currentDoc.insurances) {
                    setDocumentsButton(insurance);
                }
            }
        }
        return view;
    }

    /**
     * The button shows the passenger's name, or the policy title when the name is null or empty.
     * The whole InsurancesType is stored as the tag so onClick can read its url.
     */
    private void setDocumentsButton(InsurancesType insurance) {
        if (insurance != null) {
            DocumentButton documentButton;
            if (insurance.passengerName != null && !insurance.passengerName.isEmpty()) {
                documentButton = new DocumentButton(getActivity(), insurance.passengerName, DocumentButton.BackgroundOption.lite);
            } else {
                documentButton = new DocumentButton(getActivity(), insurance.title, DocumentButton.BackgroundOption.lite);
            }

            documentButton.setOnClickListener(this);
            documentButton.setTag(R.id.buttons_tag, insurance);
            buttonsLayout.addView(documentButton);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Refreshes the activity's title and menu only when the fragment is being removed, not on
        // an ordinary pause.
        if (isRemoving()) {
            getBaseActivity().updateTitle();
            getBaseActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag(R.id.buttons_tag) != null) {
            InsurancesType insurance = (InsurancesType) v.getTag(R.id.buttons_tag);
            // Registers for the callback right before the request, so onInsuranceLoaded reaches
            // this fragment and not the activity that registered earlier.
            getModel().orders.documetsUpdateManager.setDocumentsCallback(this);
            getModel().orders.documetsUpdateManager.requestInsurancePdfFromDb(insurance.url);
        }
    }

    @Override
    public void onDocumentsLoaded(DocumentsResponseType document) {

    }

    @Override
    public void onInsuranceLoaded(byte[] insurancePdf) {
        try {
            Storage.writeInsurancePdf(insurancePdf);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = Uri.fromFile(new File(Storage.tempPdfPath));
            intent.setDataAndType(fileUri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), getResources().getString(R.string.no_pdf_exception), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEmptyDataRecived() {

    }

    @Override
    public void onDocumentsErrorRecived() {

    }

    @Override
    public void onInsuranceErrorReceived(String insuranceUrl) {

    }

    @Override
    public void onEmptyInsuranceReceived(String insuranceUrl) {

    }

    // static common methods

    // разделяет список страховок по типам
    public static ArrayList<ArrayList<InsurancesType>> divideInsurancesByTypes(DocumentsResponseType currentDoc) {

        ArrayList<ArrayList<InsurancesType>> insurancesTypeList = new ArrayList<>();

        for (InsurancesType insurancesType : currentDoc.insurances) {
            if (insurancesTypeList.size() == 0) {
                ArrayList<InsurancesType> insurance1Type = new ArrayList<>();
                // On the first pass the list is empty, and the element taken here is the same one
                // the loop is visiting.
                insurance1Type.add(currentDoc.insurances.get(0));
                insurancesTypeList.add(insurance1Type);
            } else {
                boolean exist = false;
                for (ArrayList<InsurancesType> insuranceTypes : insurancesTypeList) {
                    if (insuranceTypes.get(0).type.equals(insurancesType.type)) {
                        exist = true;
                        insuranceTypes.add(insurancesType);
                    }
                }
                if (!exist) {
                    ArrayList<InsurancesType> insuranceNewType = new ArrayList<>();
                    insuranceNewType.add(insurancesType);
                    insurancesTypeList.add(insuranceNewType);
                }
            }
        }
        return insurancesTypeList;
    }

    // подсчет количества страховок ОДНОГО ТИПА ( одного!!!)
    public static int countInsurancesByType(DocumentsResponseType currentDoc, String type) {
        ArrayList<ArrayList<InsurancesType>> insurancesTypeList = InsuranceChooseFragment.divideInsurancesByTypes(currentDoc);

        for (ArrayList<InsurancesType> insurranceType : insurancesTypeList) {
            if (insurranceType.get(0).type.equals(type)) {
                return insurranceType.size();
            }
        }
        return 0;
    }
}
