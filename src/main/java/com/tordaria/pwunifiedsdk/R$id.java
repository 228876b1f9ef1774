/*
 * Maps view and option names to fixed int values in public static final int fields, read as
 * R$id.name without an instance. The names are sorted in case-sensitive ASCII order, with
 * uppercase before the underscore and the underscore before lowercase, and the values rise
 * strictly along that order from 2131361833 to 2131362441, so no two fields share a value. The
 * whole range lies above every R$drawable value and below every R$layout value, so an id never
 * equals a constant from the other five classes, even where names look alike, such as
 * bg_product_info_top here and bg_product_info in R$drawable. Each value is a compile-time
 * constant copied into the classes that read it, so those classes reflect an edit here only after
 * recompiling.
 */
package com.tordaria.pwunifiedsdk;

/**
 * Abstract and made up only of static constants, so it is read through the class name alone.
 */
public abstract class R$id {
    /**
     * Layout-position names such as bottom, end, left, right, start and top sit in this one class
     * among the view names, each with its own value in the shared ascending sequence.
     */
    public static final int action0 = 2131361833;
    public static final int action_container = 2131361843;
    public static final int action_divider = 2131361848;
    public static final int action_image = 2131361851;
    public static final int action_text = 2131361865;
    public static final int actions = 2131361866;
    public static final int async = 2131361877;
    public static final int bg_product_info_top = 2131361885;
    public static final int blocking = 2131361886;
    public static final int bottom = 2131361888;
    public static final int btnBuy = 2131361897;
    public static final int btnConfirm = 2131361898;
    public static final int btnConfirmBuy = 2131361899;
    public static final int btnNext = 2131361906;
    public static final int cancel_action = 2131361923;
    public static final int cbAccept = 2131361925;
    public static final int chronometer = 2131361934;
    public static final int clamp = 2131361935;
    public static final int end = 2131361982;
    public static final int end_padder = 2131361983;
    /**
     * etCardNumber through etStoredCard take the consecutive values 2131361986 to 2131361997, and
     * the four numbered code fields etCode1 to etCode4 are adjacent within that run.
     */
    public static final int etCardNumber = 2131361986;
    public static final int etCode1 = 2131361987;
    public static final int etCode2 = 2131361988;
    public static final int etCode3 = 2131361989;
    public static final int etCode4 = 2131361990;
    public static final int etCvv = 2131361991;
    public static final int etEmail = 2131361992;
    public static final int etExpireDate = 2131361993;
    public static final int etFeedback = 2131361994;
    public static final int etName = 2131361995;
    public static final int etNewCard = 2131361996;
    public static final int etStoredCard = 2131361997;
    public static final int flSelection = 2131362037;
    public static final int forever = 2131362039;
    public static final int gvMonth = 2131362054;
    public static final int icon = 2131362059;
    public static final int icon_group = 2131362061;
    /**
     * imageView2, imageView3 and imageView4 are consecutive, 2131362065 to 2131362067, and no
     * imageView1 appears.
     */
    public static final int imageView2 = 2131362065;
    public static final int imageView3 = 2131362066;
    public static final int imageView4 = 2131362067;
    public static final int info = 2131362082;
    public static final int italic = 2131362084;
    /**
     * The iv entries run unbroken from ivConfirmHelp at 2131362089 to ivToolbarBack at 2131362102.
     */
    public static final int ivConfirmHelp = 2131362089;
    public static final int ivConfirmLogo = 2131362090;
    public static final int ivDialog = 2131362091;
    public static final int ivHelp = 2131362092;
    public static final int ivLogo = 2131362093;
    public static final int ivNext = 2131362094;
    public static final int ivPrevious = 2131362095;
    public static final int ivProduct = 2131362096;
    public static final int ivPs = 2131362097;
    public static final int ivScanCard = 2131362098;
    public static final int ivSmile = 2131362099;
    public static final int ivStarsLeft = 2131362100;
    public static final int ivStarsRight = 2131362101;
    public static final int ivToolbarBack = 2131362102;
    public static final int left = 2131362105;
    public static final int line1 = 2131362107;
    public static final int line3 = 2131362108;
    /**
     * The ll entries that start with an uppercase letter after "ll" come first, from llAddress at
     * 2131362117 to llStoredCard at 2131362155.
     */
    public static final int llAddress = 2131362117;
    public static final int llBgDialog = 2131362119;
    public static final int llBrick = 2131362121;
    public static final int llCardList = 2131362123;
    public static final int llChoosePackage = 2131362124;
    public static final int llContainer = 2131362127;
    public static final int llCopyright = 2131362128;
    public static final int llDialog = 2131362129;
    public static final int llExpDialog = 2131362130;
    public static final int llExpirationDate = 2131362131;
    public static final int llHelp = 2131362135;
    public static final int llInputCard = 2131362136;
    public static final int llLocalMethods = 2131362137;
    public static final int llMakePayment = 2131362138;
    public static final int llMint = 2131362140;
    public static final int llMobiamo = 2131362141;
    public static final int llPaymentFailed = 2131362146;
    public static final int llPaymentNotSupported = 2131362147;
    public static final int llProductInfo = 2131362148;
    public static final int llPs = 2131362149;
    public static final int llPwLocal = 2131362150;
    public static final int llScanCard = 2131362153;
    public static final int llStoredCard = 2131362155;
    /**
     * ll_product_info sorts after llStoredCard because the underscore comes after every uppercase
     * letter in ASCII, so it gets the higher value 2131362159; it is a separate field from
     * llProductInfo at 2131362148.
     */
    public static final int ll_product_info = 2131362159;
    public static final int lvPackages = 2131362165;
    public static final int main_frame = 2131362167;
    public static final int main_toolbar = 2131362168;
    public static final int media_actions = 2131362170;
    public static final int mirror = 2131362177;
    public static final int none = 2131362193;
    public static final int normal = 2131362194;
    public static final int notification_background = 2131362195;
    public static final int notification_main_column = 2131362196;
    public static final int notification_main_column_container = 2131362197;
    /**
     * The pwl_ ids are consecutive, 2131362216 to 2131362220, ending with pwl_webview, a separate
     * field and value from webView further down.
     */
    public static final int proximaNovaRegularTextView = 2131362215;
    public static final int pwl_backbutton = 2131362216;
    public static final int pwl_loading_container = 2131362217;
    public static final int pwl_loading_wheel = 2131362218;
    public static final int pwl_toolbar = 2131362219;
    public static final int pwl_webview = 2131362220;
    public static final int repeat = 2131362227;
    public static final int right = 2131362228;
    public static final int right_icon = 2131362229;
    public static final int right_side = 2131362230;
    /**
     * rlConfirmOuterLayout (2131362231) and rlOuterLayout (2131362233) are separate fields, as are
     * svConfirmOuterContainer and svOuterContainer below.
     */
    public static final int rlConfirmOuterLayout = 2131362231;
    public static final int rlOuterLayout = 2131362233;
    public static final int row_spn_tv = 2131362237;
    public static final int spnPrice = 2131362285;
    public static final int start = 2131362292;
    public static final int status_bar_latest_event_content = 2131362295;
    public static final int svConfirmOuterContainer = 2131362300;
    public static final int svOuterContainer = 2131362301;
    public static final int tag_transition_group = 2131362309;
    public static final int text = 2131362316;
    public static final int text2 = 2131362317;
    public static final int time = 2131362327;
    public static final int title = 2131362328;
    public static final int top = 2131362333;
    /**
     * The tv entries form the longest named run in the class, from tvActionBarTitle at 2131362349
     * to tvYes at 2131362421, with small gaps such as 2131362365 to 2131362376 between
     * tvDescription and tvHelp.
     */
    public static final int tvActionBarTitle = 2131362349;
    public static final int tvAgreement = 2131362350;
    public static final int tvAmount = 2131362351;
    public static final int tvBack = 2131362352;
    public static final int tvBrick = 2131362354;
    public static final int tvCancel = 2131362355;
    public static final int tvCancelPackage = 2131362356;
    public static final int tvClose = 2131362357;
    public static final int tvConfirmCancel = 2131362359;
    public static final int tvConfirmConfirmation = 2131362360;
    public static final int tvConfirmDescription = 2131362361;
    public static final int tvConfirmation = 2131362362;
    public static final int tvCopyRight = 2131362363;
    public static final int tvDescription = 2131362365;
    public static final int tvHelp = 2131362376;
    public static final int tvLocalPs = 2131362379;
    public static final int tvMessage = 2131362381;
    public static final int tvMint = 2131362382;
    public static final int tvMobiamo = 2131362383;
    /**
     * tvMonth here and tvYear below share the month and year theme of the expire rows in R$layout,
     * but as ids they carry their own values.
     */
    public static final int tvMonth = 2131362384;
    public static final int tvNo = 2131362387;
    public static final int tvNotSupportedMessage = 2131362388;
    public static final int tvNotSupportedOk = 2131362389;
    public static final int tvPrice = 2131362393;
    public static final int tvPricepoint = 2131362394;
    public static final int tvProduct = 2131362395;
    public static final int tvPs = 2131362396;
    public static final int tvPwLocal = 2131362398;
    public static final int tvSample = 2131362406;
    public static final int tvSubmit = 2131362411;
    public static final int tvTitle = 2131362414;
    public static final int tvTotal = 2131362416;
    public static final int tvYear = 2131362420;
    public static final int tvYes = 2131362421;
    public static final int waveView = 2131362439;
    /**
     * webView holds the largest id value, 2131362441, the top of this class's range.
     */
    public static final int webView = 2131362441;
}
