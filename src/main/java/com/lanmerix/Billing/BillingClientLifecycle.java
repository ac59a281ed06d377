/*
 * Wraps the Play Billing client for one-time in-app products, maps the game's 1-based product ids
 * to product-id strings, and reports prices and purchase outcomes back to the game activity. A
 * lifecycle owner drives it: ON_CREATE builds the client and connects, a disconnect schedules
 * retries with a doubling delay, and ON_DESTROY ends the connection. pay looks up one product's
 * details and launches the purchase flow. The library answers through onPurchasesUpdated, which,
 * like queryPurchases, sends purchases through processPurchases to GooglePurchaseFinished and the
 * two LiveData fields. handlePurchase is a separate later step that consumes or acknowledges the
 * purchase for one id, and m_productid carries the id of the latest pay call to the cancel and
 * failure reports.
 */
package com.lanmerix.Billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.dradaza.strategy.europeanwar.middleage.EW7Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One shared instance comes from getInstance; it registers itself as both the purchases listener
 * and the connection listener of the client it builds, so every library callback arrives in this
 * class.
 */
public class BillingClientLifecycle implements LifecycleObserver,
        PurchasesUpdatedListener, BillingClientStateListener{

    /**
     * Because onBillingServiceDisconnected compares with <=, retries are scheduled while
     * RECONNECT_TIMES is 0, 1, 2 and 3, which gives four retries in all.
     */
    private static final int RECONNECT_MAX_TIMES = 3;
    /**
     * First retry delay; it is doubled after each scheduled retry and reset here after a
     * successful setup.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1 * 1000L;
    /**
     * Ceiling for the doubled delay: starting from 1 s, ten doublings would reach 1024 s, which
     * Math.min cuts to 900 s.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;
    private static final long SKU_DETAILS_REQUERY_TIME = 4 * 60 * 60 * 1000L;
    private static final String TAG = "BillingLifecycle";
    /**
     * Captured once, when the instance is constructed, rather than looked up per call; every
     * GooglePurchaseFinished report and every launchBillingFlow goes through this reference.
     */
    EW7Activity GameActivity = EW7Activity.GetGameActivity();
    /**
     * Result codes passed as the first argument of GooglePurchaseFinished: cancel by the user,
     * success, failure, and a purchase whose state is not PURCHASED.
     */
    private static final int PURCHASE_RESULT_CANCEL=-1;
    private static final int PURCHASE_RESULT_SUCCESS=0;
    private static final int PURCHASE_RESULT_FAILED=1;
    private static final int PURCHASE_RESULT_UNKNOWN=-2;

    /**
     * Product-id strings of the store catalog; the game id of each comes from its position in
     * LIST_OF_SKUS, not from the number in its name.
     */
    private static final String SKU_Item_1 = "ew7_item1";
    private static final String SKU_Item_2 = "ew7_item2";
    private static final String SKU_Item_3 = "ew7_item3";
    private static final String SKU_Item_4 = "ew7_item4";
    private static final String SKU_Item_5 = "ew7_item5";
    private static final String SKU_Item_6 = "ew7_item6";
    private static final String SKU_Item_7 = "ew7_item7";
    private static final String SKU_Item_8 = "ew7_item8";
    private static final String SKU_Item_9 = "ew7_item9";
    private static final String SKU_Item_10 = "ew7_item10";
    private static final String SKU_Item_11 = "ew7_item11";
    private static final String SKU_Item_12 = "ew7_item12";
    private static final String SKU_Item_13 = "ew7_item13";
    private static final String SKU_Item_14 = "ew7_item14";
    private static final String SKU_Item_15 = "ew7_item15";
    private static final String SKU_Item_16 = "ew7_item16";
    private static final String SKU_Item_17 = "ew7_item17";
    private static final String SKU_Item_18 = "ew7_item18";
    private static final String SKU_Item_19 = "ew7_item19";
    private static final String SKU_Item_20 = "ew7_item20";
    private static final String SKU_Item_21 = "ew7_item21";
    private static final String SKU_Item_22 = "ew7_item22";
    private static final String SKU_Item_23 = "ew7_item23";
    private static final String SKU_Item_24 = "ew7_item24";
    private static final String SKU_Item_25 = "ew7_item25";
    private static final String SKU_Item_26 = "ew7_item26";
    private static final String SKU_Item_27 = "ew7_item27";
    private static final String SKU_Item_30 = "ew7_item30";
    private static final String SKU_Item_31 = "ew7_item31";
    private static final String SKU_Item_32 = "ew7_item32";
    private static final String SKU_Item_33 = "ew7_item33";
    private static final String SKU_Item_34 = "ew7_item34";
    private static final String SKU_Item_35 = "ew7_item35";
    private static final String SKU_Item_36 = "ew7_item36";
    private static final String SKU_Item_37 = "ew7_item37";
    private static final String SKU_Item_38 = "ew7_item38";
    private static final String SKU_Item_39 = "ew7_item39";
    private static final String SKU_Item_40 = "ew7_item40";
    private static final String SKU_Item_41 = "ew7_item41";
    private static final String SKU_Item_42 = "ew7_item42";
    private static final String SKU_Item_43 = "ew7_item43";
    private static final String SKU_Item_44 = "ew7_item44";
    private static final String SKU_Item_45 = "ew7_item45";
    private static final String SKU_Item_46 = "ew7_item46";
    private static final String SKU_Item_47 = "ew7_item47";
    private static final String SKU_Item_48 = "ew7_item48";
    private static final String SKU_Item_49 = "ew7_item49";
    private static final String SKU_Item_50 = "ew7_item50";
    private static final String SKU_Item_51 = "ew7_item51";
    private static final String SKU_Item_52 = "ew7_item52";
    private static final String SKU_Item_53 = "ew7_item53";
    private static final String SKU_Item_54 = "ew7_item54";
    private static final String SKU_Item_55 = "ew7_item55";
    private static final String SKU_Item_56 = "ew7_item56";
    private static final String SKU_Item_57 = "ew7_item57";
    private static final String SKU_Item_58 = "ew7_item58";
    private static final String SKU_Item_59 = "ew7_item59";
    private static final String SKU_Item_60 = "ew7_item60";
    private static final String SKU_Item_61 = "ew7_item61";
    private static final String SKU_Item_62 = "ew7_item62";
    private static final String SKU_Item_63 = "ew7_item63";
    private static final String SKU_Item_64 = "ew7_item64";
    private static final String SKU_Item_65 = "ew7_item65";
    private static final String SKU_Item_66 = "ew7_item66";
    private static final String SKU_Item_67 = "ew7_item67";
    private static final String SKU_Item_68 = "ew7_item68";
    private static final String SKU_Item_69 = "ew7_item69";
    private static final String SKU_Item_70 = "ew7_item70";
    private static final String SKU_Item_71 = "ew7_item71";
    private static final String SKU_Item_72 = "ew7_item72";
    private static final String SKU_Item_73 = "ew7_item73";
    private static final String SKU_Item_74 = "ew7_item74";
    private static final String SKU_Item_75 = "ew7_item75";
    private static final String SKU_Item_76 = "ew7_item76";
    private static final String SKU_Item_77 = "ew7_item77";
    private static final String SKU_Item_78 = "ew7_item78";
    private static final String SKU_Item_79 = "ew7_item79";
    private static final String SKU_Item_80 = "ew7_item80";
    /**
     * Index i-1 holds the product for game id i, so the order of entries is the mapping. Ids 28
     * and 29 hold the literal strings "28" and "29"; without these two entries every later product
     * would move down by two ids. The double-brace block fills an anonymous ArrayList subclass,
     * which is then wrapped read-only.
     */
    private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(new ArrayList<String>(){{
        add(SKU_Item_1);//1
        add(SKU_Item_2);//2
        add(SKU_Item_3);//3
        add(SKU_Item_4);//4
        add(SKU_Item_5);//5
        add(SKU_Item_6);//6
        add(SKU_Item_7);//7
        add(SKU_Item_8);//8
        add(SKU_Item_9);//9
        add(SKU_Item_10);//10
        add(SKU_Item_11);//11
        add(SKU_Item_12);//12
        add(SKU_Item_13);//13
        add(SKU_Item_14);//14
        add(SKU_Item_15);//15
        add(SKU_Item_16);//16
        add(SKU_Item_17);//17
        add(SKU_Item_18);//18
        add(SKU_Item_19);//19
        add(SKU_Item_20);//20
        add(SKU_Item_21);//21
        add(SKU_Item_22);//22
        add(SKU_Item_23);//23
        add(SKU_Item_24);//24
        add(SKU_Item_25);//25
        add(SKU_Item_26);//26
        add(SKU_Item_27);//27
        add("28");//28
        add("29");//29
        add(SKU_Item_30);//30
        add(SKU_Item_31);//31
        add(SKU_Item_32);//32
        add(SKU_Item_33);//33
        add(SKU_Item_34);//34
        add(SKU_Item_35);//35
        add(SKU_Item_36);//36
        add(SKU_Item_37);//37
        add(SKU_Item_38);//38
        add(SKU_Item_39);//39
        add(SKU_Item_40);//40
        add(SKU_Item_41);//41
        add(SKU_Item_42);//42
        add(SKU_Item_43);//43
        add(SKU_Item_44);//44
        add(SKU_Item_45);//45
        add(SKU_Item_46);//46
        add(SKU_Item_47);//47
        add(SKU_Item_48);//48
        add(SKU_Item_49);//49
        add(SKU_Item_50);//50
        add(SKU_Item_51);//51
        add(SKU_Item_52);//52
        add(SKU_Item_53);//53
        add(SKU_Item_54);//54
        add(SKU_Item_55);//55
        add(SKU_Item_56);//56
        add(SKU_Item_57);//57
        add(SKU_Item_58);//58
        add(SKU_Item_59);//59
        add(SKU_Item_60);//60
        add(SKU_Item_61);//61
        add(SKU_Item_62);//62
        add(SKU_Item_63);//63
        add(SKU_Item_64);//64
        add(SKU_Item_65);//65
        add(SKU_Item_66);//66
        add(SKU_Item_67);//67
        add(SKU_Item_68);//68
        add(SKU_Item_69);//69
        add(SKU_Item_70);//70
        add(SKU_Item_71);//71
        add(SKU_Item_72);//72
        add(SKU_Item_73);//73
        add(SKU_Item_74);//74
        add(SKU_Item_75);//75
        add(SKU_Item_76);//76
        add(SKU_Item_77);//77
        add(SKU_Item_78);//78
        add(SKU_Item_79);//79
        add(SKU_Item_80);//80
    }});

    /**
     * Products that handlePurchase acknowledges instead of consuming; it has no entries, so
     * IsNonexpendable gives false for every purchase and every handled purchase is consumed.
     */
    private static final List<String> LIST_OF_NONEXPENDABLE_SKUS = Collections.unmodifiableList(new ArrayList<String>(){{
    }});

    /**
     * Maps a 1-based game id to its product string, for example GetSku(1) gives "ew7_item1". Zero
     * or a negative id gives an empty string, and an id above 80 makes get throw
     * IndexOutOfBoundsException.
     */
    public String GetSku(int productid){
        if(productid>0) return LIST_OF_SKUS.get(productid-1);
        else return "";
    }

    /**
     * Reverse of GetSku by a linear scan over ids 1 to 80, returning the first match. A product
     * not in the list gives 0, and a null product throws NullPointerException from equals.
     */
    public int GetId( String product){
        for(int i=1;i<=LIST_OF_SKUS.size();i++){
            if(product.equals(GetSku(i))){
                return i;
            }
        }
        return 0;
    }

    /**
     * Id from the most recent pay call, static so it is shared by every instance;
     * onPurchasesUpdated reports cancels and failures against it, because those results carry no
     * product.
     */
    private static int m_productid=0;
    /**
     * Double-checked locking on the class; the volatile INSTANCE makes the fully built object
     * visible to other threads. The application passed on any later call is ignored.
     */
    public static BillingClientLifecycle getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(application);
                }
            }
        }
        return INSTANCE;
    }

    private static volatile BillingClientLifecycle INSTANCE;
    private Application app;
    private BillingClient billingClient;
    /**
     * Current retry delay, starting at 1 s; retryBillingServiceConnectionWithExponentialBackoff
     * reads it and then doubles it.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Static and only ever incremented here, so the retry limit counts across the whole process
     * rather than per connection.
     */
    private static int RECONNECT_TIMES=0;
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    /**
     * Receives the same list as purchaseUpdateEvent on each processPurchases call; postValue lets
     * the library's callback threads publish to main-thread observers.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    /**
     * Runs the delayed reconnect attempts on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only stores the application; billingClient stays null until create runs on ON_CREATE, so any
     * billing call made before that would fail.
     */
    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Builds the client with this object as purchases listener and with pending purchases enabled
     * for one-time products, then starts the connection; the setup result arrives in
     * onBillingSetupFinished.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build();
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams).build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Ends the connection only when the client is ready; no new client exists until another
     * ON_CREATE runs create.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG,"BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Only OK changes state, resetting the delay so a later disconnect retries after 1 s
        // again; BILLING_UNAVAILABLE and all other codes are only logged and start no retry here.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                //restore reconnect time
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            default:
            break;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // start reconnection logic
        if (!billingClient.isReady() && RECONNECT_TIMES<=RECONNECT_MAX_TIMES) {
            Log.d(TAG, "BillingClient: Start connection...");
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Schedules one startConnection after the current delay, then doubles the delay for the next
     * attempt. Example: successive retries wait 1 s, 2 s, 4 s and 8 s unless a successful setup
     * resets the delay in between.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        RECONNECT_TIMES++;
        // The outcome of this attempt arrives in onBillingSetupFinished or
        // onBillingServiceDisconnected, which continues the chain.
        handler.postDelayed(() -> billingClient.startConnection(this),
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        } else{
            Log.d(TAG, "onPurchasesUpdated: responseCode:" + billingResult.getResponseCode() + ",debugMessage:" + billingResult.getDebugMessage());
        }
        // OK with a non-null list goes to processPurchases, which reports each purchase under its
        // own id. Every other outcome is reported once under m_productid with empty receipt and
        // signature.
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && purchases!=null) {
            processPurchases(purchases);
        }else{
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL,m_productid,"","");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED,m_productid,"","");
                // Re-reads owned purchases so that, after the failure report, an already-owned
                // product in the PURCHASED state is reported again as success through
                // processPurchases.
                queryPurchases();
            }else{
                GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED,m_productid,"","");
            }
        }
    }

    /**
     * Counts and logs acknowledgement states; for example, three purchases with one acknowledged
     * log acknowledged=1 unacknowledged=2.
     */
    private void logAcknowledgementStatus(List<Purchase> purchases) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /**
     * Sends one details request per game id, 80 asynchronous calls in all, instead of one batched
     * request. Each reply pushes its formatted price to the native side under the id that GetId
     * finds for the returned product.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");
        //多条价格查询
        for(int i=1 ;i <= LIST_OF_SKUS.size(); i++){
            String product=GetSku(i);
            ImmutableList<QueryProductDetailsParams.Product> productList=ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            // The callback's billingResult is not checked; only a non-null details list is acted
            // on.
            billingClient.queryProductDetailsAsync( queryProductDetailsParams,(billingResult, productDetailsResult) ->{
                List<ProductDetails> productDetailsList=productDetailsResult.getProductDetailsList();
                if(productDetailsList!=null){
                    for(ProductDetails item : productDetailsList){
                        try {
                            int pos_id=GetId(item.getProductId());
                            // A product without a one-time offer makes requireNonNull throw; the
                            // catch skips only that product, so the rest of the list still gets
                            // prices.
                            String productPrice = Objects.requireNonNull(item.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                            Log.d(TAG,"Item["+pos_id+"]:"+productPrice);
                            // The native price setter is not called on this callback's thread but
                            // queued through mGLView.queueEvent, capturing pos_id and
                            // productPrice.
                            EW7Activity.mGLView.queueEvent(() -> EW7Activity.nativeSetProductPrice(pos_id,productPrice));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
    /**
     * Records the id for the later callbacks, looks up its details, then launches the purchase
     * flow from GameActivity for each returned detail. A failed launch is reported at once; after
     * a successful launch the result arrives later in onPurchasesUpdated. An empty or null details
     * list reports nothing.
     */
    public void pay(int productid){
        m_productid=productid;
        // For an id above 80 GetSku throws here, before any request is sent; an id of 0 or less
        // gives an empty product string.
        String product=GetSku(productid);
        ImmutableList<QueryProductDetailsParams.Product> productList=ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,(billingResult, productDetailsResult) -> {
            List<ProductDetails> productDetailsList=productDetailsResult.getProductDetailsList();
            if(productDetailsList!=null){
                for(ProductDetails item : productDetailsList){
                    try {
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(item)
                                                .build()
                                );
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                        // Launch the billing flow
                        BillingResult launchResult = billingClient.launchBillingFlow(GameActivity, billingFlowParams);
                        // Only the launch result is checked here; OK means the purchase screen
                        // opened, not that the purchase succeeded.
                        int billingResultCode= launchResult.getResponseCode();
                        if(billingResultCode==BillingClient.BillingResponseCode.OK){
                            Log.i(TAG, "成功启动google支付");
                        }else{
                            Log.i(TAG, "LaunchBillingFlow Fail,code=" + billingResultCode);
                            // Uses the method argument rather than m_productid, which a newer pay
                            // call may already have replaced.
                            GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, productid,"","");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        // The result code is not checked; the list goes straight to processPurchases, which also
        // handles a null list.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(), (result, list) -> processPurchases(list));
    }
    
    /**
     * Reports every purchase to the game: a state other than PURCHASED, such as pending, as
     * unknown with empty receipt and signature, and a PURCHASED one as success with its original
     * JSON and signature. Then it posts the whole list, even null, to both observable fields and
     * logs the acknowledgement counts. Neither acknowledgement nor consumption happens here; that
     * is left to handlePurchase.
     */
    private void processPurchases(List<Purchase> purchasesList) {
       if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
            for (Purchase purchase : purchasesList) {
                // Only the first product of each purchase is used; a product missing from
                // LIST_OF_SKUS is reported with id 0.
                int product_id=GetId(purchase.getProducts().get(0));
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchases: purchase state " + purchase.getPurchaseState() + " for item " + product_id);
                    GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_UNKNOWN,product_id,"","");
                    continue;
                }
                String receipt=purchase.getOriginalJson();
                String signature=purchase.getSignature();
                GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_SUCCESS,product_id, receipt, signature);
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // isUnchangedPurchaseList returns false, so the lists below are posted on every call.
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        purchaseUpdateEvent.postValue(purchasesList);
        purchases.postValue(purchasesList);
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Re-queries owned one-time purchases and, for each PURCHASED purchase whose first product
     * maps to product_id, acknowledges it when listed as nonexpendable and not yet acknowledged,
     * or else consumes it. Consuming lets the same product be bought again; until then a new
     * purchase of it ends in ITEM_ALREADY_OWNED. Results are only logged and nothing is reported
     * to the game.
     */
    public void handlePurchase(int product_id) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), (result, list) -> {
            if (list != null) {
                Log.d(TAG, "processPurchases: " + list.size() + " purchase(s)");
                for (Purchase purchase : list) {
                    if(GetId(purchase.getProducts().get(0))==product_id) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if(IsNonexpendable(purchase)){//已购道具,需确认领取
                                if(!purchase.isAcknowledged()){
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    // Only a success is logged; any other response leaves the
                                    // purchase unacknowledged until handlePurchase runs again for
                                    // this id.
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->{
                                        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                            Log.d(TAG,"onAcknowledgePurchaseResponse");
                                        }
                                    });
                                }
                            }else{//已购道具,立即领取（消耗）
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                // The consume result is only logged; a failed consume leaves the
                                // product owned, so a later pay for it meets ITEM_ALREADY_OWNED.
                                billingClient.consumeAsync(consumeParams, (consumeResult, s) ->{
                                    if(consumeResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                        Log.d(TAG,"onConsumeResponse");
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear match of the purchase's first product against LIST_OF_NONEXPENDABLE_SKUS; with that
     * list empty the loop body never runs and the result is false.
     */
    public boolean IsNonexpendable(Purchase purchase){//道具消耗类型判断:  即时领取(消耗) or 确认领取(不消耗)
        String product=purchase.getProducts().get(0);
        for(int i=1;i<=LIST_OF_NONEXPENDABLE_SKUS.size();i++){
            if(product.equals(LIST_OF_NONEXPENDABLE_SKUS.get(i-1))){
                return true;
            }
        }
        return false;
    }

    /**
     * Reports every list as changed, so processPurchases posts each list it receives, including
     * repeats and null.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        return false;
        // TODO: Optimize to avoid updates with identical data.
    }
}
