/*
 * Base for screens that act on one booked order. It parses the order from JSON kept in
 * preferences, listens to the shared OrderProcessor, and starts purchase or cancellation requests.
 * The pending action is kept in userAction and saved across recreation. After a NotAuthorized
 * error leads to login, onAuthorized repeats the matching request. Each processor state change
 * goes through Listener: a success opens the juridic or physical purchase screen or confirms the
 * cancellation, an error chooses a login, network, server or generic alert, and the view is always
 * refreshed.
 */
package travel.ozon.mobile.view.start;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.view.buy.FisicPurchaseActivity;
import travel.ozon.mobile.view.buy.JuridicPurchaseActivity;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseActivity;

public abstract class OrderBaseActivity extends BaseActivity implements AuthorizedListener, SwipeRefreshLayout.OnRefreshListener
{
   private static final String STATE_USER_ACTION = "userAction";

   /**
    * Null until a subclass or the cancel dialog sets it; while it is null, onAuthorized sends no
    * request.
    */
   private UserActionType userAction;

   protected Order order;

   protected OrderProcessor orderProcessor;

   protected static final String DIALOG_ORDER_CANCEL = "dialogBuyOrCancel";

   protected static final String DIALOG_ORDER_CANCEL_SUCCESSFUL = "dialogOrderCancelSuccessful";

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The order is parsed again from the preference string on every creation, including
      // recreation.
      order = App.getGson().fromJson(Preferences.INSTANCE.bookingFromOrdersOrder.get(), Order.class);
      orderProcessor = getModel().orderProcessor;
      registerModelListener(orderProcessor, new Listener());
      // Restored so a login that completes after rotation still repeats the right request.
      userAction = savedInstanceState == null ? null : (UserActionType) savedInstanceState.getSerializable(STATE_USER_ACTION);


   }

   @Override
   protected void onResume()
   {
      super.onResume();
      updateTitle();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putSerializable(STATE_USER_ACTION, userAction);
   }

   @Override
   public void updateView()
   {
      // The progress dialog follows isUpdating. Its text is a wait message while payment options
      // load and the cancellation-request message in any other state.
      setProgressDialogVisibility(orderProcessor.isUpdating(), orderProcessor.getState() == OrderProcessor.State.PaymentOptions ? R.string.common_wait : R.string.order_cancel_request);
   }

   @Override
   public void onButtonClick(DialogFragment dialogFragment, int button)
   {
      // On a positive answer the action is recorded before the request, so a NotAuthorized failure
      // can be retried after login. The first request passes false and the retry in onAuthorized
      // passes true.
      if (DIALOG_ORDER_CANCEL.equals(dialogFragment.getTag()))
      {
         if (button == DialogInterface.BUTTON_POSITIVE)
         {
            setCancelOrderAction();
            orderProcessor.requestCancelBookOrder(false, order.getOrderId());
         }
      }
      else if (DIALOG_ORDER_CANCEL_SUCCESSFUL.equals(dialogFragment.getTag()))
      {
         // Closing the success dialog ends the screen with RESULT_OK.
         setResult(RESULT_OK);
         finish();
      }
   }

   @Override
   public void updateTitle()
   {
      getSupportActionBar().setTitle(getString(R.string.common_number_sign) + " " + order.getOrderNumber());
   }

   @Override
   public void onAuthorized()
   {
      if (isPurchaseAction())
         orderProcessor.requestPaymentOptions(true, order.getOrderId());
      else if (isCancelOrderAction())
         orderProcessor.requestCancelBookOrder(true, order.getOrderId());
   }

   protected void setPurchaseAction()
   {
      userAction = UserActionType.Purchase;
   }

   protected void setCancelOrderAction()
   {
      userAction = UserActionType.CancelBookOrder;
   }

   protected boolean isPurchaseAction()
   {
      return UserActionType.Purchase == userAction;
   }

   protected boolean isCancelOrderAction()
   {
      return UserActionType.CancelBookOrder == userAction;
   }

   private class Listener implements ModelBase.Listener
   {
      @Override
      public void onStateChanged()
      {
         // Intermediate updates are ignored for navigation and alerts, but updateView still runs
         // so the progress dialog tracks them.
         if (!orderProcessor.isUpdating())
         {
            if (orderProcessor.getError() == null)
            {
               if (orderProcessor.getState() == OrderProcessor.State.PaymentOptions)
               {
            	   // The client type in the payment options chooses the juridic or physical
            	   // purchase activity.
            	   if (orderProcessor.getPaymentOptions().isClientJuridic())
            		   startActivityOneInstanceClearTask(JuridicPurchaseActivity.class);
            	   else
            		   startActivityOneInstanceClearTask(FisicPurchaseActivity.class);
               }
               else if (orderProcessor.getState() == OrderProcessor.State.CancelOrderBooking)
               {
                  showAlert(R.string.order_cancel_request_complete, DIALOG_ORDER_CANCEL_SUCCESSFUL, false);
               }
            }
            else
            {
               // A NotAuthorized error shows login in view_content; onAuthorized then repeats the
               // pending request.
               if (orderProcessor.getError().getErrorType() == OrderProcessor.Error.NotAuthorized)
                  showLoginFragment(R.id.view_content, false);
               else if (orderProcessor.getError().isNetworkError())
                  showWarningInternetAlert();
               else if (orderProcessor.getError().isServerError())
                  showWarningServerAlert();
               else
                  showErrorUnknownAlert();
            }
         }

         updateView();
      }
   }

   /**
    * The two actions that onAuthorized can repeat after a login.
    */
   private static enum UserActionType
   {
      Purchase, CancelBookOrder
   }
}
