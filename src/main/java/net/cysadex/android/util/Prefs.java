/*
 * Holds only public string constants, with no methods or state. Each is a static final String set
 * from a constant expression, so its value is compiled into every class that uses it and changing
 * one needs those classes rebuilt. Many names differ from their values, so search by value as well
 * as by name.
 */
package net.cysadex.android.util;

public class Prefs {


    /**
     * telCallFwdMode is also the start of CALL_FORWARD's value below, yet the two strings differ
     * and never compare equal.
     */
    public static final String CALL_FORWARD_MODE = "telCallFwdMode";
    /**
     * Distinct from ANSWERING_SERVICE_RING's telRingCount, which is this value minus Fwd.
     */
    public static final String CALL_FORWARD_RINGCOUNT = "telRingCountFwd";

    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    public static final String PASSWORDPREF = "password";
    public static final String USERNAMEPREF = "username";
    public static final String PASSWORDTEMPPREF = "password_temp";
    /**
     * Name and value differ: the string is isForceLoggedOut.
     */
    public static final String FORCEDLOGGEDOUTPREF = "isForceLoggedOut";
    public static final String COMINGFROMLOGIN = "COMINGFROMLOGIN";
    public static final String MYNUMBER = "mynumber";
    public static final String WENTTOBACKGROUND = "WENTTOBACKGROUND";
    public static final String GOINGTOPREFERENCE = "GOINGTOPREFERENCE";
    public static final String PERMISSION_APPVERSION_LAST_ASKED = "PERMISSION_APPVERSION_LAST_ASKED";
    //BLOCK
    public static final String LONGDISTANCE_CALLS = "telBlockLongDistance";
    /**
     * Shares the telBlock prefix with LONGDISTANCE_CALLS and DIRECTORYASSISTANCE_CALLS;
     * LONGDISTANCE_TEXT is LONGDISTANCE_CALLS's value followed by Text.
     */
    public static final String INTERNATIONAL_CALLS = "telBlockInternational";
    public static final String DIRECTORYASSISTANCE_CALLS = "telBlockDirectoryAssistance";
    /**
     * Java names can't begin with a digit, hence the leading underscore on the 911 constants; this
     * value keeps one too, while _911_MANAGEMENT_SCREEN and _911_SCREEN hold values starting with
     * the digits.
     */
    public static final String _911_TEXT = "_911Explanation";
    public static final String ANONYMOUSCALL_TEXT = "APAnonymousCallText";
    public static final String INTERNATIONAL_MANAGEMENT_SCREEN = "prefInternationnal";
    public static final String _911_MANAGEMENT_SCREEN = "911Cat";
    public static final String TOLL_MANAGEMENT_SCREEN = "prefTollManagementCat";
    public static final String ECHOCALIBRATION_TEXT = "APechocalibrationmenu";
    /**
     * Built from TESTCONNECTION, declared further down; the qualified name makes this forward
     * reference legal, and because both are constants the value is fixed at compile time as
     * APTestConnectionAutomatic.
     */
    public static final String TESTCONNECTIONAUTO = Prefs.TESTCONNECTION + "Automatic";
    /**
     * Together with SIP_PW and ACCOUNT_ID, one of the only hyphenated values in this class.
     */
    public static final String SIP_DOMAIN = "sip-domain";
    public static final String SIP_PW = "sip-pw";
    public static final String VM_ID = "vmid";
    public static final String PK = "pk";
    public static final String ACCOUNT_ID = "account-id";
    public static final String BLOCKINCOMINGCALLS = "APBlockIncomingCalls";
    public static final String BLOCKCHATNOTIFICATIONS = "APBlockChatNotifications";
    public static final String BLOCKMISSEDCALLNOTIFICATIONS = "APBlockMissedCallNotifications";
    public static final String TESTCONNECTIONMANUAL_TEXT = "APTestConnectionManualText";
    /**
     * The value APMainStayOpen shares no word with the name, so search for either when tracing
     * uses.
     */
    public static final String KEEPSCREENON = "APMainStayOpen";
    public static final String RINGING = "APRinging";
    public static final String VIBRATE = "APVibrate";
    public static final String INCALLECHOCANCELLER = "APInCallEchoCanceller";
    public static final String INCALLQUALITYMONITORING = "APInCallQualityMonitoring";
    /**
     * TESTCONNECTIONAUTO is derived from this value, so editing it changes both strings.
     */
    public static final String TESTCONNECTION = "APTestConnection";
    public static final String TESTCONNECTION_TEXT = "APTestConnectionText";
    public static final String ANONYMOUSCALL = "APAnonymousCall";
    /**
     * Unlike most neighbours, the name and the value are the same string.
     */
    public static final String _911List = "_911List";
    public static final String RINGTONE = "APRingtone";
    public static final String CHATTONE = "APChattone";
    public static final String CHATVIBRATE = "APChatVibrate";
    public static final String CHATSOUNDENABLED = "APChatSoundEnabled";
    public static final String INCOMINGCALL_INDEX = "INCOMINGCALL_INDEX";
    public static final String INCOMINGCALL_DELETED = "INCOMINGCALL_DELETED";
    //YOURACCOUNT
    public static final String LANGUAGE = "preferredLanguage";
    /**
     * A separate value from LANGUAGE's preferredLanguage, so the two constants never compare
     * equal.
     */
    public static final String LANGUAGE_CENTREX = "lang";
    public static final String PUSH_APP_HOSTNAME = "PUSH_APP_HOSTNAME";
    public static final String YOUR_ACCOUNT = "yourAccount";
    public static final String INTERNAL = "INTERNAL";
    public static final String FIRSTTIMEAPPLAUNCH = "isFirstTimeAppLaunch";
    public static final String CALL_FORWARD = "telCallFwdModeToggle";
    //Caller Screening
    public static final String CALL_FILTERS = "CALL_FILTERS";
    //NOTIFICATIONS
    public static final String CONTACTS_FILTER = "CONTACTS_FILTER";
    public static final String NOTIFS_CALLS = "NOTIFS_CALLS";
    public static final String NOTIFS_VOICEMAILS = "NOTIFS_VOICEMAILS";
    public static final String NOTIFS_MISSED_CALLS = "NOTIFS_MISSED_CALLS";
    public static final String NOTIFS_MESSAGES = "NOTIFS_MESSAGES";
    public static final String SMS_VALUE = "SMS_VALUE";
    /**
     * Placed under the notifications group but shares the telCallFwd prefix of the call forwarding
     * constants; the group comments do not follow the values.
     */
    public static final String CALL_FORWARD_NUMBER = "telCallFwdNumber";
    public static final String HAS_SEND_PLATFORM_INFOS = "HAS_SEND_PLATFORM_INFOS";
    //push
    public static final String REGISTRATIONIDKEY = "registration_id";
    /**
     * These registration values use lower snake case, unlike the upper-case values nearby, and
     * string comparison is case-sensitive.
     */
    public static final String REGISTRATIONIDAPPVERSION = "registration_app_version";
    public static final String REGISTRATIONIDDATE = "registration_date";
    public static final String CLICK_ON_RATE = "CLICK_ON_RATE";
    public static final String CLICK_ON_LATER = "CLICK_ON_LATER";
    public static final String LAST_SHOW_RATE = "LAST_SHOW_RATE";
    public static final String CLICK_ON_LATER_OPN = "CLICK_ON_LATER_OPN";
    public static final String LAST_SHOW_OPN = "LAST_SHOW_OPN";
    public static final String LAST_SHOW_ONBOARDING = "LAST_SHOW_ONBOARDING";
    public static final String DISPLAY_BAD_CONNECTION = "DISPLAY_BAD_CONNECTION";
    //Contacts
    public static final String LASTSYNCCONTACTS = "LASTSYNCCONTACTS";
    /**
     * timeZone sits under the Contacts comment; as elsewhere, position in the file carries no
     * meaning to the compiler.
     */
    public static final String TIMEZONE = "timeZone";
    public static final String LAST_DISCOVERY = "LAST_DISCOVERY";
    public static final String OPN_ONBOARDING = "OPN_ONBOARDING";
    public static final String NEWCONV_SHOWN = "ONBOARDING_SHOWN";
    public static final String ADD_ONBOARDING_CARD = "ADD_ONBOARDING_CARD";
    public static final String ONBOARDING_CARD_ADDED = "ONBOARDING_CARD_ADDED";
    /**
     * Holds the same string as NEWCONV_SHOWN, so the two constants are interchangeable anywhere
     * they are compared or used as a lookup.
     */
    public static final String ONBOARDING_2ND_STEP = "ONBOARDING_SHOWN";

    /**
     * Values are camelCase words, matching the casing of TIMEZONE's value.
     */
    public static final String FAMILY_NAME = "familyName";
    public static final String GIVEN_NAME = "givenName";

    // DND
    public static final String DND = "telDoNotDisturb";
    public static final String DND_SCREEN = "doNotDisturbScreen";
    public static final String DND_TEXT = "doNotDisturbText";
    // SERVICE CONTINUITY
    public static final String SERVICE_CONTINUITY = "telCallFwdOnFailureEnabled";
    public static final String SERVICE_CONTINUITY_NUMBER = "telCallFwdOnFailureNumber";
    public static final String SERVICE_CONTINUITY_SCREEN = "serviceContinuityScreen";
    public static final String SERVICE_CONTINUITY_TEXT = "serviceContinuityText";
    public static final String CALL_FORWARD_TEXT = "callForwardText";
    public static final String CALL_FORWARD_SCREEN = "callForwardScreen";
    // ANSWERING SERVICE
    public static final String ANSWERING_SERVICE = "telDisableTelephoneAnswering";
    public static final String ANSWERING_SERVICE_EMAIL = "forwardingEmailAddress";
    public static final String ANSWERING_SERVICE_FORWARD_EMAIL = "forwardVmToEmail";
    public static final String ANSWERING_SERVICE_RING = "telRingCount";
    public static final String ANSWERING_SERVICE_TEXT = "telDisableTelephoneAnsweringText";
    public static final String ANSWERING_SERVICE_SCREEN = "answeringServiceScreen";
    // ANONYMOUS CALL
    public static final String ANONYMOUSCALL_SCREEN = "anonymousCallScreen";
    // DIRECTORY ASSISTANCE
    public static final String DIRECTORYASSISTANCE_SCREEN = "directoryAssistanceScreen";
    // LONG DISTANCE CALLS
    public static final String LONGDISTANCE_CALLS_SCREEN = "longDistanceCallsScreen";
    public static final String LONGDISTANCE_TEXT = "telBlockLongDistanceText";
    // SMS
    public static final String IS_SMS_ENABLED = "IS_SMS_ENABLED";
    /**
     * Listed under the SMS comment, though its value, like _911_MANAGEMENT_SCREEN's, starts with
     * 911.
     */
    public static final String _911_SCREEN = "911LocationsScreen";

    public static final String RING_COUNT_SCREEN = "ringcount_screen";

    // Terms & Conditions
    public static final String TERMS_ACCEPTED = "isTermsAccepted";

    public static final String SUPPORTEMAILSALES = "sales@support.example";
    public static final String SUPPORTEMAILSERVICE = "service@support.example";
    /**
     * Digits only, with no spaces or plus sign, so any display formatting or dialing prefix is
     * left to the caller.
     */
    public static final String SUPPORTNUMBER = "18005550100";
}
