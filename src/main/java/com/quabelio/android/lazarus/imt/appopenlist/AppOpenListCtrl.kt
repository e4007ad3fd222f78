/*
 * Decides which installed apps may be used and applies that decision through
 * KnoxManager.enableDisableAppUsage. A mode kept in SharedPreferencesManager chooses between three
 * behaviours: INACTIVE enables everything, WHITE enables the listed apps and disables the rest,
 * and BLACK disables the listed apps and enables the rest. For WHITE and BLACK, check asks API for
 * the current profile's list and, in the callback, stores it and calls update. update parses the
 * stored JSON into current, splits the installed packages into current and others, and applies the
 * mode. Every single toggle passes through one guard that never enables an entry of
 * alwaysDisableApps and never disables an entry of neverDisableApps, and setting vpnDown rebuilds
 * alwaysDisableApps and re-runs check when the value changes.
 */
package com.quabelio.android.lazarus.imt.appopenlist

import android.content.Context
import android.util.Log
import com.quabelio.android.lazarus.imt.core.API
import com.quabelio.android.lazarus.imt.core.ApplicationController
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.core.device.DeviceUtils
import com.quabelio.android.lazarus.imt.core.extensions.toJson
import com.quabelio.android.lazarus.imt.core.tools.Logger
import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Being an object, its lists and flags are shared across the whole process. The first access to
 * any member runs the property initializers in declaration order and then the init block at the
 * bottom, which performs one update pass against whatever list is already stored.
 */
object AppOpenListCtrl {

    /**
     * Resolves to the object's simple class name, AppOpenListCtrl, and serves as the log tag,
     * sometimes with a method suffix such as .update appended.
     */
    val DEBUG_TAG = this::class.java.simpleName

    /**
     * Chooses how update treats the parsed list: INACTIVE ignores any stored list and enables
     * every installed package, WHITE enables the listed entries and disables all other installed
     * ones, and BLACK does the reverse of WHITE.
     */
    enum class Mode { INACTIVE, WHITE, BLACK }

    /**
     * Not held in memory: every read and write goes straight to SharedPreferencesManager, so the
     * value survives restarts, and each read inside update sees whatever is stored at that moment.
     * Setting it applies nothing by itself; check or update must run afterwards.
     */
    var mode: Mode
        get() = SharedPreferencesManager.getAppOpenListMode()
        set(value) { SharedPreferencesManager.setAppOpenListMode(value) }

    /**
     * Holds the entries of the active list after a successful update. update replaces the whole
     * list rather than editing it, apart from removing this app's own package, and it leaves the
     * list unchanged when parsing fails.
     */
    var current = mutableListOf<String>()
    /**
     * Drives the contents of alwaysDisableApps. When true, the setter adds disableAppsWhenVpnDown
     * if the tunnel-hide preference is on; when false, it restores only the initial entries. The
     * field starts false while alwaysDisableApps already equals its initial contents, so the two
     * agree before the first assignment.
     */
    var vpnDown = false
        set(value) {
            // Captured before the field is overwritten. Assigning the same value again still
            // rebuilds alwaysDisableApps, which picks up a changed tunnel-hide preference, but it
            // does not re-run check.
            val changed = field != value
            field = value
            // Both branches clear the list and rebuild it from initialAlwaysDisableApps, so
            // repeated toggles never pile up duplicates. For example, setting true, then false,
            // then true with the preference on leaves seven entries: the two initial ones plus the
            // five from disableAppsWhenVpnDown.
            if (value){
                alwaysDisableApps.clear()
                alwaysDisableApps.addAll(initialAlwaysDisableApps)
                // The preference is read only at the moment vpnDown is assigned, so changing it
                // later has no effect until vpnDown is set again.
                if (SharedPreferencesManager.getTunnelHideApps()){
                    alwaysDisableApps.addAll(disableAppsWhenVpnDown)
                }
            }else{
                // With exactly the initial entries restored, the VPN-related apps are no longer
                // refused by the enable guard and can be enabled again by the next check, if the
                // mode allows it.
                alwaysDisableApps.clear()
                alwaysDisableApps.addAll(initialAlwaysDisableApps)
            }

            // Re-applies the whole policy only on a real transition, so apps newly added to or
            // dropped from alwaysDisableApps are handled at once. check needs a Context and
            // receives ApplicationController.instance here, so that instance must exist whenever
            // vpnDown is set.
            if (changed) {
                check(ApplicationController.instance)
            }
        }

    /**
     * Consulted only for disable requests: an entry here is skipped whenever it would be disabled,
     * whatever the mode or list says, while enable requests for it still go through. Matching is
     * by exact string, and some entries are activity class names rather than package names, so
     * those match only when a list supplies that exact string. Repeated entries do no harm because
     * only contains is used on this list.
     */
    private val neverDisableApps = mutableListOf(
            "com.samsung.klmsagent",
            "com.quabelio.android.lazarus",
            "com.quabelio.android.lazarus.second",
            "de.blinkt.openvpn",
            "de.blinkt.openvpn.activities.MainActivity",
            "com.pranayc.remotevncserver",
            "com.pranayc.remotevncserver.VncActivity",

            "com.lenovo.launcher",
            "com.android.launcher",
            "com.android.launcher2",
            "com.android.launcher3",
            "com.samsung.android.smcore",
            "com.samsung.android.app.advsounddetector",
            "com.samsung.android.themecenter",
            "com.samsung.android.scloud.backup",
            "com.samsung.android.app.airwakeupview",
            "com.samsung.android.email.composer",
            "com.samsung.android.coreapps",
            "com.samsung.android.app.FileShareServer",
            "com.samsung.android.scloud.proxy.calendar",
            "com.samsung.android.app.shareaccessibilitysettings",
            "com.samsung.android.app.mirrorlink",
            "com.samsung.android.app.powersharing",
            "com.samsung.android.app.FileShareClient",
            "com.samsung.android.scloud.proxy.contacts",
            "com.samsung.android.scloud.proxy.snote3",
            "com.samsung.android.drivelink.stub",
            "com.samsung.app.newtrim",
            "com.samsung.android.voicewakeup",
            "com.samsung.advp.imssettings",
            "com.samsung.android.sconnect",
            "com.samsung.android.SettingsReceiver",
            "com.samsung.android.hmt.vrshell",
            "com.samsung.android.app.vrsetupwizardstub",
            "com.samsung.app.highlightplayer",
            "com.samsung.android.scloud.auth",
            "com.samsung.android.scloud.sync",
            "com.samsung.rcs",
            "com.samsung.android.email.sync",
            "com.samsung.location",
            "com.samsung.android.fingerprint.service",
            "com.samsung.android.visualeffect.res",
            "com.samsung.android.scloud.proxy.sbrowser",
            "com.samsung.android.svf",
            "com.samsung.hs20settings",
            "com.samsung.app.slowmotion",
            "com.samsung.android.app.interactivepanoramaviewer",
            "com.samsung.android.app.watchmanagerstub",
            "com.samsung.app.highlightvideo",
            "com.samsung.android.email.widget",
            "com.samsung.android.hmt.vrsvc",
            "com.samsung.android.themestore",
            "com.samsung.android.app.memo",
            "com.samsung.android.intelligenceservice",
            "com.samsung.android.email.ui",
            "com.samsung.dcm",
            "com.sec.android.service.health",
            "com.sec.android.omc",
            "com.sec.android.providers.iwlansettings",
            "com.sec.android.app.easylauncher",
            "com.sec.android.app.FlashBarService",
            "com.sec.android.service.sm",
            "com.sec.android.app.snsimagecache",
            "com.sec.android.fido.uaf.asm",
            "com.sec.dsm.system",
            "com.sec.fwservice",
            "com.sec.chromecast.remoteplayer",
            "com.sec.android.uibcvirtualsoftkey",
            "com.sec.allsharecastplayer",
            "com.sec.android.app.simsettingmgr",
            "com.sec.android.Kies",
            "com.sec.android.app.mt",
            "com.sec.android.widgetapp.locationwidget",
            "com.sec.app.RilErrorNotifier",
            "com.sec.android.app.safetyassurance",
            "com.sec.android.AutoPreconfig",
            "com.sec.automation",
            "com.sec.android.providers.mapcon",
            "com.sec.embeddedserverservice",
            "com.sec.android.app.wluc",
            "com.sec.pcw.device",
            "com.sec.android.widgetapp.dualsimwidget",
            "com.sec.knox.bridge",
            "com.sec.ims",
            "com.sec.android.app.tourviewer",
            "com.sec.android.app.billing",
            "com.sec.android.app.magnifier",
            "com.sec.imslogger",
            "com.sec.android.app.voicenote",
            "com.sec.android.ofviewer",
            "com.sec.android.widgetapp.easymodecontactswidget",
            "com.sec.android.app.dictionary",
            "com.sec.android.directshare",
            "com.sec.android.app.personalization",
            "com.sec.android.app.vepreload",
            "com.sec.android.app.minimode.res",
            "com.sec.knox.switchknoxII",
            "com.sec.android.gallery3d.panorama360view",
            "com.sec.android.chromecastservice",
            "com.sec.android.widgetapp.digitalclock",
            "com.sec.android.fotaclient",
            "com.sec.android.provider.logsprovider",
            "com.sec.android.widgetapp.digitalclockeasy",
            "com.sec.android.pagebuddynotisvc",
            "com.sec.android.widgetapp.dualclockdigital",
            "com.sec.imsservice",
            "com.sec.android.app.popupuireceiver",
            "com.sec.android.app.applinker",
            "com.sec.android.fido.uaf.client",
            "com.sec.msc.nts.android.proxy",
            "com.sec.android.app.SamsungContentsAgent",
            "com.sec.android.app.sns3",
            "com.sec.android.widgetapp.SPlannerAppWidget",
            "com.sec.android.app.shealth",
            "com.sec.knox.switchknoxI",
            "com.sec.android.widgetapp.ap.hero.accuweather",
            "com.android.packageinstaller",
            "com.android.apps.tag",
            "com.touchtype.swiftkey",
            "com.fmm.dm",
            "com.google.android.apps.maps",
            "com.android.stk2",
            "com.android.nfc",
            "com.android.mms",
            "com.hancom.office.viewer",
            "com.sc.scservice",
            "com.android.incallui",
            "com.vodafone.android.myweb.launcher",
            "com.wsomacp",
            "com.android.stk",
            "com.vodafone.vodafone360updates",
            "com.monotype.android.font.samsungsans",
            "com.android.browser.provider",
            "com.vodafone.smhs",
            "es.vodafone.mobile.mivodafone",
            "com.wsandroid.suite.vodaemea",
            "com.skms.android.agent",
            "com.fmm.ds",
            "com.trustonic.tuiservice",
            "com.teslacoilsw.launcher",
            "com.teslacoilsw.launcher.prime",
            "com.sec.android.emergencylauncher",
            "com.sec.android.app.launcher",
            "com.bq.launcher",
            "com.google.android.dialer",
            "com.google.android.apps.messaging",
            "com.android.vending",
            "com.google.android.apps.docs.editors.docs",
            "com.google.android.apps.docs.editors.slides",
            "com.google.android.apps.docs.editors.sheets",
            "com.google.android.marvin.talkback",
            "com.google.android.street",
            "com.adobe.reader",
            "com.google.android.calendar",
            "com.google.android.keep",
            "com.google.vr.vrcore",
            "com.google.android.inputmethod.latin",
            "com.google.android.apps.wallpaper",
            "com.samsung.aasaservice",
            "com.policydm",
            "com.wssyncmldm",
            "com.sec.android.soagent",
            "com.wssnps",
            "com.samsung.android.app.colorblind",
            "com.samsung.android.app.SettingsReceiver",
            "com.android.settings",
            "com.sec.android.providers.security",
            "com.android.providers.settings",
            "com.samsung.android.MtpApplication",
            "com.sec.android.app.SecSetupWizard",
            "com.sec.android.app.DataCreate",
            "com.samsung.android.bbc.bbcagent",
            "com.android.bluetooth",
            "com.sec.android.app.bluetoothtest",
            "com.samsung.ucs.agent.boot",
            "com.samsung.android.universalswitch",
            "com.samsung.android.fmm",
            "com.samsung.clipboardsaveservice",
            "com.samsung.android.clipboarduiservice",
            "com.samsung.cmh",
            "com.sec.android.diagmonagent",
            "com.samsung.android.sm",
            "com.samsung.android.sm.devicesecurity",
            "com.samsung.knox.kss",
            "com.samsung.android.app.filterinstaller",
            "com.android.location.fused",
            "com.dsi.ant.server",
            "com.samsung.networkui",
            "com.samsung.android.scloud",
            "com.sec.enterprise.knox.shareddevice.keyguard",
            "com.samsung.android.smartface",
            "com.samsung.android.securitylogagent",
            "com.sec.android.RilServiceModeApp",
            "com.samsung.knox.appsupdateagent",
            "com.android.shell",
            "com.android.wallpaperbackup",
            "com.qualcomm.location",
            "com.sec.usbsettings",
            "com.samsung.android.allshare.service.fileshare",
            "com.samsung.android.app.assistantmenu",
            "com.samsung.sec.android.application.csc",
            "com.qti.service.colorservice",
            "com.samsung.android.lool",
            "com.sec.android.app.wfdbroker",
            "com.sec.android.app.sysscope",
            "com.sec.knox.containeragent2",
            "com.android.inputdevices",
            "com.android.keychain",
            "com.samsung.SMT",
            "com.qualcomm.timeservice",
            "com.sec.knox.switcher",
            "com.samsung.android.beaconmanager",
            "com.samsung.dcmservice",
            "com.sec.android.app.wlantest",
            "com.samsung.storyservice",
            "com.sec.android.app.servicemodeapp",
            "com.sec.enterprise.mdm.services.simpin",
            "com.samsung.android.sm.provider",
            "com.sec.android.app.parser",
            "com.samsung.android.incallui",
            "com.sec.android.inputmethod",
            "com.samsung.android.personalpage.service",
            "com.sec.android.emergencymode.service",
            "com.sec.factory",
            "com.samsung.faceservice",
            "com.sec.phone",
            "com.sec.knox.foldercontainer",
            "com.android.server.telecom",
            "com.qualcomm.location.XT",
            "com.sec.bcservice",
            "com.samsung.android.app.accesscontrol",
            "com.sec.android.preloadinstaller",
            "com.samsung.android.allshare.service.mediashare",
            "com.android.mms.service",
            "com.android.phone",
            "com.sec.modem.settings",
            "com.sec.android.app.hwmoduletest",
            "android",
            "com.android.providers.telephony",
            "com.qualcomm.qti.ims",
            "com.sec.android.Preconfig",
            "com.samsung.android.svcagent",
            "com.sec.android.app.factorykeystring",
            "com.sec.android.app.wallpaperchooser",
            "com.sec.knox.knoxsetupwizardclient",
            "com.sec.android.provider.badge",
            "com.qapp.secprotect",
            "com.samsung.android.mdm",
            "com.android.calendar",
            "com.samsung.android.oneconnect",
            "com.sec.android.gallery3d",
            "com.sec.smartcard.manager",
            "com.android.backupconfirm",
            "com.sec.android.app.soundalive",
            "com.microsoft.office.powerpoint",
            "com.sec.android.app.chromecustomizations",
            "com.android.externalstorage",
            "com.android.providers.downloads.ui",
            "com.android.providers.userdictionary",
            "com.android.calllogbackup",
            "com.sec.android.widgetapp.samsungapps",
            "com.sec.android.easyMover.Agent",
            "com.samsung.android.sdk.professionalaudio.app.audioconnectionservice",
            "com.samsung.android.provider.filterprovider",
            "com.android.dreams.phototable",
            "com.android.mtp",
            "com.google.android.packageinstaller",
            "com.sec.enterprise.knox.cloudmdm.smdms",
            "com.sec.android.providers.tasks",
            "com.sec.android.app.samsungapps",
            "com.android.providers.partnerbookmarks",
            "com.sec.knox.bluetooth",
            "com.sec.android.app.sbrowser",
            "com.samsung.android.videolist",
            "com.njlabs.showjava",
            "com.android.proxyhandler",
            "com.android.managedprovisioning",
            "com.samsung.klmsagent",
            "com.google.android.play.games",
            "com.google.android.feedback",
            "com.sec.android.app.ringtoneBR",
            "com.microsoft.office.excel",
            "com.osp.app.signin",
            "com.android.wallpaper.livepicker",
            "com.google.android.onetimeinitializer",
            "com.google.android.ext.services",
            "com.google.android.ext.shared",
            "com.samsung.android.app.withtv",
            "com.samsung.android.weather",
            "com.dsi.ant.service.socket",
            "com.google.android.apps.photos",
            "com.samsung.android.smartmirroring",
            "com.android.printspooler",
            "com.android.dreams.basic",
            "com.android.contacts",
            "com.samsung.android.app.galaxyfinder",
            "com.samsung.android.providers.context",
            "com.android.vpndialogs",
            "com.samsung.android.unifiedprofile",
            "com.dsi.ant.sample.acquirechannels",
            "com.sec.hearingadjust",
            "com.sec.enterprise.knox.attestation",
            "com.sec.android.app.myfiles",
            "com.samsung.android.framework.res",
            "com.samsung.android.bbc.fileprovider",
            "com.android.carrierconfig",
            "com.android.cts.priv.ctsshim",
            "com.android.defcontainer",
            "com.samsung.android.easysetup",
            "com.monotype.android.font.rosemary",
            "com.sec.android.provider.emergencymode",
            "com.microsoft.office.word",
            "com.google.android.gm",
            "com.android.systemui",
            "com.sec.knox.shortcutsms",
            "com.android.providers.calendar",
            "com.google.android.apps.plus",
            "com.samsung.android.location",
            "com.android.certinstaller",
            "com.android.providers.blockednumber",
            "com.samsung.android.sm.policy",
            "com.android.providers.downloads",
            "com.google.android.webview",
            "com.google.android.gsf",
            "com.sec.android.wallpapercropper2",
            "com.samsung.android.email.provider",
            "com.samsung.android.video",
            "com.samsung.knox.rcp.components",
            "com.android.htmlviewer",
            "com.microsoft.office.onenote",
            "com.android.bookmarkprovider",
            "com.google.android.music",
            "com.samsung.safetyinformation",
            "com.android.providers.contacts",
            "com.samsung.android.snote",
            "com.android.bluetoothmidiservice",
            "com.google.android.apps.enterprise.dmagent",
            "com.sec.android.app.popupcalculator",
            "com.sec.android.widgetapp.webmanual",
            "com.csdroid.pkg",
            "com.sec.android.mimage.photoretouching",
            "com.sec.android.splitsound",
            "com.sec.android.sidesync30",
            "com.monotype.android.font.foundation",
            "com.android.documentsui",
            "com.android.cts.ctsshim",
            "com.android.sharedstoragebackup",
            "com.samsung.android.app.soundpicker",
            "com.google.android.setupwizard",
            "com.google.android.apps.magazines",
            "org.simalliance.openmobileapi.service",
            "com.android.wallpapercropper",
            "com.samsung.android.calendar",
            "com.samsung.android.provider.shootingmodeprovider",
            "com.samsung.knox.securefolder",
            "com.socialnmobile.dictapps.notepad.color.note",
            "com.microsoft.skydrive",
            "com.sec.android.daemonapp",
            "com.monotype.android.font.cooljazz",
            "com.sec.spp.push",
            "com.samsung.android.keyguardwallpaperupdator",
            "com.samsung.android.app.multiwindow",
            "com.google.android.videos",
            "com.google.android.syncadapters.contacts",
            "com.google.android.syncadapters.calendar",
            "com.android.captiveportallogin",
            "com.sec.enterprise.mdm.vpn",
            "com.google.android.backuptransport",
            "com.google.android.gms",
            "com.gd.mobicore.pa",
            "com.android.statementservice",
            "com.google.android.configupdater",
            "com.sec.android.app.music",
            "com.samsung.android.app.smartcapture",
            "com.dsi.ant.plugins.antplus",
            "com.enhance.gameservice",
            "com.samsung.hs20provider",
            "com.android.pacprocessor",
            "com.samsung.android.sdk.handwriting",
            "com.samsung.android.app.spenhub",
            "com.samsung.android.app.talkback",
            "com.google.android.apps.docs",
            "com.monotype.android.font.chococooky",
            "com.google.android.printservice.recommendation",
            "com.sec.app.samsungprintservice",
            "com.samsung.android.sdk.professionalaudio.utility.jammonitor",
            "com.samsung.android.service.aircommand",
            "com.google.android.instantapps.supervisor",
            "com.skype.raider",
            "com.google.android.tts",
            "com.google.android.apps.books",
            "com.android.providers.media",
            "com.samsung.android.service.airviewdictionary",
            "com.samsung.android.timezone.autoupdate_N",
            "com.sec.android.app.clockpackage",
            "flipboard.boxer.app",
            "com.samsung.android.contacts",
            "com.android.emergency",
            "com.samsung.android.app.pinboard",
            "com.android.egg",
            "com.google.android.partnersetup",
            "com.android.storagemanager",
            "com.google.android.gsf.login",

            "com.sec.android.gallery3d.app.GalleryOpaqueActivity",
            "com.microsoft.office.apphost.LaunchActivity",
            "com.google.android.googlequicksearchbox.SearchActivity",
            "com.sec.android.app.samsungapps.SamsungAppsMainActivity",
            "com.sec.android.app.sbrowser.SBrowserMainActivity",
            "com.samsung.android.videolist.list.activity.VideoList",
            "com.njlabs.showjava.ui.Landing",
            "com.google.android.apps.chrome.Main",
            "com.google.android.gms.games.ui.destination.main.MainActivity",
            "com.google.android.apps.photos.home.HomeActivity",
            "com.sec.android.app.myfiles.common.MainActivity",
            "com.google.android.gm.ConversationListActivityGmail",
            "com.google.android.apps.plus.phone.HomeActivity",
            "com.android.vending.AssetBrowserActivity",
            "com.samsung.android.email.ui.activity.MessageListXL",
            "com.microsoft.office.onenote.ui.ONMSplashActivity",
            "com.android.music.activitymanagement.TopLevelActivity",
            "com.samsung.android.snote.control.ui.filemanager.MainHomeActivity",
            "com.google.android.apps.enterprise.dmagent.DMAgentActivity",
            "com.sec.android.app.popupcalculator.Calculator",
            "com.csdroid.pkg.ui.MainActivity",
            "com.google.android.talk.SigningInActivity",
            "com.sec.android.sidesync30.ui.SideSyncActivity",
            "com.google.apps.dots.android.app.activity.CurrentsStartActivity",
            "com.android.calendar.AllInOneActivity",
            "com.socialnmobile.colornote.activity.Main",
            "com.microsoft.skydrive.MainActivity",
            "com.sec.android.app.music.common.activity.MusicMainActivity",
            "com.google.android.apps.docs.app.NewMainProxyActivity",
            "com.skype.raider.Main",
            "com.google.android.apps.books.app.BooksActivity",
            "com.sec.android.app.clockpackage.ClockPackage",
            "com.android.contacts.activities.PeopleActivity",
            "com.samsung.android.app.pinboard.ui.PinboardActivity")

    /**
     * Baseline that this object never modifies. The vpnDown setter copies it into
     * alwaysDisableApps on every assignment, so it must hold exactly the entries that stay
     * disabled regardless of the VPN state.
     */
    private val initialAlwaysDisableApps = mutableListOf(
            "com.sec.android.emergencylauncher",
            "com.sec.android.app.kidshome")

    /**
     * The working list read by the enable guard and by the final loop in check. The vpnDown setter
     * rebuilds it from initialAlwaysDisableApps, so an entry added to it any other way is lost on
     * the next vpnDown assignment. Its entries are never enabled by this object and are disabled
     * on every check, except any that also appear in neverDisableApps.
     */
    private val alwaysDisableApps = mutableListOf(
            "com.sec.android.emergencylauncher",
            "com.sec.android.app.kidshome")

    /**
     * Merged into alwaysDisableApps only while vpnDown is true and the tunnel-hide preference is
     * on. It is public but read-only.
     */
    val disableAppsWhenVpnDown = listOf(
            "com.android.chrome",
            "com.sec.android.app.sbrowser",
            "org.mozilla.firefox",
            "com.google.android.youtube",
            "com.google.android.googlequicksearchbox"
    )

    /**
     * Entry point for applying the policy. INACTIVE enables everything right away; WHITE and BLACK
     * request the profile's list from API and apply it only inside the callback, through update.
     * The context is used only for API, and every other step uses ApplicationController.instance.
     */
    fun check(context: Context) {
        when(mode){
            Mode.INACTIVE -> {
                Log.d(DEBUG_TAG, "ENABLE ALL")
                // Enables every installed package, including this app itself, since this path
                // removes nothing. It neither touches current nor calls update. Entries of
                // alwaysDisableApps are refused by the guard here and are then disabled by the
                // loop at the end of this method.
                enableDisableAppsUsage(true, DeviceUtils.getInstalledPackageNames(ApplicationController.instance))
            }
            Mode.WHITE -> {
                Log.d(DEBUG_TAG, "WHITE")
                // The first callback argument is ignored. A null result keeps the previously
                // stored whitelist, so update re-applies the last known list. A non-null result
                // overwrites the stored list with its JSON text, which update later parses with
                // org.json.
                API.with(context).getWhiteList(ProfileManager.getInstance().profile) { _, result: JsonObject? ->
                    Log.d("WHITE ALL", "result: $result")
                    result?.let { SharedPreferencesManager.setWhiteList(it.toString()) }
                    // Runs even when no result arrived, so the device is brought back in line with
                    // whatever list is stored. With nothing stored, update falls back to an empty
                    // list, and in WHITE mode that stops at the minimum-size check without
                    // toggling anything.
                    update()
                }
            }
            Mode.BLACK -> {
                Log.d(DEBUG_TAG, "BLACK")
                // Mirrors the WHITE branch but uses the blacklist preference. BLACK has no minimum
                // size, so an empty or missing list leads update to enable every installed package
                // except this app, subject to the guard.
                API.with(context).getBlackList(ProfileManager.getInstance().profile) { _, result: JsonObject? ->
                    Log.d("BLACK", "result: $result")
                    result?.let { SharedPreferencesManager.setBlackList(it.toString()) }
                    update()
                }
            }
        }
        // Runs right after the when rather than inside the API callbacks, so in WHITE and BLACK
        // mode it may run before or after update, depending on when API invokes them. Either way,
        // update cannot enable these entries because the guard refuses it. Each entry still passes
        // through the guard here, so one that is also in neverDisableApps is not disabled.
        alwaysDisableApps.forEach { enableDisableAppUsage(false, it) }
    }

    /**
     * Turns the stored list into enable and disable calls in four stages. It reads the JSON text
     * for the mode, parses its apps array into current (or substitutes the hard-coded list),
     * splits the installed packages into current and others, and applies the mode. It is called
     * from check's callbacks and once from init.
     */
    private fun update() {
        // Fallback used for INACTIVE and whenever no list is stored, so the later parsing always
        // finds an object with an apps array; for INACTIVE this makes current empty.
        var str = "{\"apps\":[]}"
        try {
            // Each branch yields the stored JSON text for its mode, or the fallback when the
            // preference returns null.
            str = when(mode){
                Mode.INACTIVE -> str
                Mode.WHITE -> SharedPreferencesManager.getWhiteList() ?: str
                Mode.BLACK -> SharedPreferencesManager.getBlackList() ?: str
            }
        }catch (e: JSONException){
        }
        // This parse sits outside any try, so text that is not a JSON object leaves update with an
        // exception to its caller before current or any app is touched.
        val json = JSONObject(str)
        try {
            // A missing apps key throws a JSONException here. The catch below returns before
            // current is assigned, so current keeps its previous contents and nothing is toggled.
            val jsonApps = json.getJSONArray("apps")
            // Elements are fetched with get and then cast, so a number or null element raises
            // ClassCastException, which the broad catch also covers. For example, {"apps":["a",1]}
            // fails on the second element and leaves current unchanged, while {"apps":["a","b"]}
            // makes current [a, b].
            current = (0 until jsonApps.length()).map { jsonApps.get(it) }.map { it as String }.toMutableList()
        }catch (ex: Exception){
            // Returning here also skips the forced list, so a stored list that fails to parse
            // means no app is toggled in this pass, even while forcingEnabledApps is true.
            return
        }

        // When the flag is on, the parsed list is discarded and replaced by the hard-coded one, so
        // the mode logic below runs on that list. Its length is well above 30, so WHITE mode
        // always applies it.
        if(forcingEnabledApps){
            forceBlockedAppsToDani()
        }

        // Fetched once per pass. It is used to build others and, in INACTIVE mode, as the full set
        // of packages to enable.
        val installedPackageNames = DeviceUtils.getInstalledPackageNames(ApplicationController.instance)
        // others keeps the installed order and holds every installed package not listed in
        // current. Because contains is run on a list, the work grows with the installed count
        // times the list size. For example, installed [a, b, c] and current [b, x] give others [a,
        // c]; x is not installed but stays in current and is still passed to the toggle calls.
        val others = installedPackageNames.asSequence().filter{!current.contains(it)}.toMutableList()

        Log.d("$DEBUG_TAG.update", "Mode: ${mode.name}")
        // logLongString is used because these arrays can be long. Both lists are logged before
        // this app's package is removed from them.
        Logger.logLongString("$DEBUG_TAG.current", current.toJson())
        Logger.logLongString("$DEBUG_TAG.others", others.toJson())

        // A whitelist shorter than 30 entries is not applied at all, so no app is enabled or
        // disabled: 29 entries return here, while 30 carry on. current has already been replaced
        // at this point, so it still holds the short list.
        if (mode == Mode.WHITE) {
            if (current.size < 30){
                return
            }
        }

        Log.d(DEBUG_TAG, "\n\n------------------------------------------------\n\n")
        Log.d(DEBUG_TAG, "PACKAGENAME: ${ApplicationController.instance.packageName}")
        // Removes this app's own package from all three lists so that no mode disables it. remove
        // drops only the first match, so a package repeated in current would still appear there
        // once more.
        installedPackageNames.remove(ApplicationController.instance.packageName)
        others.remove(ApplicationController.instance.packageName)
        current.remove(ApplicationController.instance.packageName)

        // Each branch hands whole lists to enableDisableAppsUsage, which still passes every entry
        // through the always-disable and never-disable guard.
        when (mode) {
            Mode.INACTIVE -> {
                enableDisableAppsUsage(true, installedPackageNames)
            }
            // Enables first, then disables. current and others share no entry, so the order
            // affects only which calls happen first, not the final state of any package.
            Mode.WHITE -> {
                enableDisableAppsUsage(true, current)
                enableDisableAppsUsage(false, others)
            }
            // The inverse of WHITE. With an empty blacklist, every installed package except this
            // app is enabled, subject to the guard.
            Mode.BLACK -> {
                enableDisableAppsUsage(false, current)
                enableDisableAppsUsage(true, others)
            }
        }


        Log.d("$DEBUG_TAG.update", "finish")
    }

    /**
     * Applies the guard to each entry in list order. A duplicate entry produces a duplicate call,
     * and an empty list produces none.
     */
    private fun enableDisableAppsUsage(enable: Boolean, packageNames: List<String>){
        packageNames.forEach { enableDisableAppUsage(enable, it) }
    }

    /**
     * The single point through which every enable or disable from this object reaches KnoxManager.
     * alwaysDisableApps wins for enable requests and neverDisableApps wins for disable requests,
     * so an entry present in both lists is neither enabled nor disabled here. For example, in
     * BLACK mode a listed package that is also in neverDisableApps is skipped and keeps whatever
     * state it had.
     */
    private fun enableDisableAppUsage(enable: Boolean, packageName: String){
        if (enable && alwaysDisableApps.contains(packageName)){
            Log.d("$DEBUG_TAG.enableDisableAppUsage", "never enable: $packageName")
            return
        }
        if (!enable && neverDisableApps.contains(packageName)){
            Log.d("$DEBUG_TAG.enableDisableAppUsage", "never disable: $packageName")
            return
        }

        // Reached only when neither guard applies; any result of the call is not used here.
        KnoxManager.enableDisableAppUsage(enable, packageName)
    }

    /**
     * Public switch read only by update. While it is true, every successful update pass ignores
     * the stored list and uses the hard-coded one. It is declared before the init block, so it is
     * already false when the first update runs.
     */
    var forcingEnabledApps = false
    /**
     * Replaces current with a fixed list parsed from the literal below. What that does depends on
     * mode: in WHITE mode these entries are enabled and every other installed package is disabled,
     * in BLACK mode the reverse, and INACTIVE ignores current.
     */
    private fun forceBlockedAppsToDani(){
        // Kept as JSON text and parsed again on each call rather than stored as a list. Repeated
        // entries in the literal are kept as they are.
        val forcedblacklist = """
  [
  "com.lenovo.launcher",
  "com.teslacoilsw.launcher",
  "com.teslacoilsw.launcher.prime",
  "com.sec.android.emergencylauncher",
  "com.sec.android.app.launcher",
  "com.bq.launcher",
  "com.quabelio.android.lazarus.second",
  "de.blinkt.openvpn",
  "com.pranayc.remotevncserver",
  "com.google.android.dialer",
  "com.google.android.apps.messaging",
  "com.google.android.apps.messaging",
  "com.android.vending",
  "com.google.android.apps.docs.editors.docs",
  "com.google.android.apps.docs.editors.slides",
  "com.google.android.apps.docs.editors.sheets",
  "com.google.android.marvin.talkback",
  "com.google.android.street",
  "com.adobe.reader",
  "com.google.android.calendar",
  "com.google.android.keep",
  "com.google.vr.vrcore",
  "com.google.android.inputmethod.latin",
  "com.google.android.apps.wallpaper",
  "com.samsung.aasaservice",
  "com.policydm",
  "com.wssyncmldm",
  "com.sec.android.soagent",
  "com.wssnps",
  "com.samsung.android.app.colorblind",
  "com.samsung.android.app.SettingsReceiver",
  "com.android.settings",
  "com.sec.android.providers.security",
  "com.android.providers.settings",
  "com.samsung.android.MtpApplication",
  "com.sec.android.app.SecSetupWizard",
  "com.sec.android.app.DataCreate",
  "com.samsung.android.bbc.bbcagent",
  "com.android.bluetooth",
  "com.sec.android.app.bluetoothtest",
  "com.samsung.ucs.agent.boot",
  "com.samsung.android.universalswitch",
  "com.samsung.android.fmm",
  "com.sec.factory.camera",
  "com.samsung.clipboardsaveservice",
  "com.samsung.android.clipboarduiservice",
  "com.samsung.cmh",
  "com.sec.android.diagmonagent",
  "com.samsung.android.sm",
  "com.samsung.android.sm.devicesecurity",
  "com.samsung.knox.kss",
  "com.samsung.android.app.filterinstaller",
  "com.android.location.fused",
  "com.dsi.ant.server",
  "com.samsung.networkui",
  "com.samsung.android.scloud",
  "com.sec.enterprise.knox.shareddevice.keyguard",
  "com.samsung.android.smartface",
  "com.samsung.android.securitylogagent",
  "com.sec.android.RilServiceModeApp",
  "com.samsung.knox.appsupdateagent",
  "com.android.shell",
  "com.android.wallpaperbackup",
  "com.qualcomm.location",
  "com.sec.usbsettings",
  "com.samsung.android.allshare.service.fileshare",
  "com.samsung.android.app.assistantmenu",
  "com.samsung.sec.android.application.csc",
  "com.qti.service.colorservice",
  "com.samsung.android.lool",
  "com.sec.android.app.wfdbroker",
  "com.sec.android.app.sysscope",
  "com.sec.knox.containeragent2",
  "com.android.inputdevices",
  "com.android.keychain",
  "com.samsung.SMT",
  "com.qualcomm.timeservice",
  "com.sec.knox.switcher",
  "com.samsung.android.beaconmanager",
  "com.samsung.dcmservice",
  "com.sec.android.app.wlantest",
  "com.samsung.storyservice",
  "com.sec.android.app.servicemodeapp",
  "com.sec.enterprise.mdm.services.simpin",
  "com.samsung.android.sm.provider",
  "com.sec.android.app.parser",
  "com.samsung.android.incallui",
  "com.sec.android.inputmethod",
  "com.samsung.android.personalpage.service",
  "com.quabelio.android.lazarus",
  "com.sec.android.emergencymode.service",
  "com.sec.factory",
  "com.samsung.faceservice",
  "com.sec.phone",
  "com.sec.knox.foldercontainer",
  "com.android.server.telecom",
  "com.qualcomm.location.XT",
  "com.sec.bcservice",
  "com.samsung.android.app.accesscontrol",
  "com.sec.android.preloadinstaller",
  "com.samsung.android.allshare.service.mediashare",
  "com.android.mms.service",
  "com.android.phone",
  "com.sec.modem.settings",
  "com.sec.android.app.hwmoduletest",
  "com.android.providers.telephony",
  "com.qualcomm.qti.ims",
  "com.sec.android.Preconfig",
  "com.samsung.android.svcagent",
  "com.sec.android.app.factorykeystring",
  "com.sec.android.app.wallpaperchooser",
  "com.sec.knox.knoxsetupwizardclient",
  "com.sec.android.provider.badge",
  "com.qapp.secprotect",
  "com.samsung.android.mdm",
  "com.android.calendar",
  "com.samsung.android.oneconnect",
  "com.sec.android.gallery3d",
  "com.sec.smartcard.manager",
  "com.android.backupconfirm",
  "com.sec.android.app.soundalive",
  "com.microsoft.office.powerpoint",
  "com.sec.android.app.chromecustomizations",
  "com.android.externalstorage",
  "com.android.providers.downloads.ui",
  "com.android.providers.userdictionary",
  "com.android.calllogbackup",
  "com.sec.android.widgetapp.samsungapps",
  "com.sec.android.easyMover.Agent",
  "com.samsung.android.sdk.professionalaudio.app.audioconnectionservice",
  "com.samsung.android.provider.filterprovider",
  "com.android.dreams.phototable",
  "com.android.mtp",
  "com.google.android.packageinstaller",
  "com.sec.enterprise.knox.cloudmdm.smdms",
  "com.google.android.googlequicksearchbox",
  "com.sec.android.providers.tasks",
  "com.sec.android.app.samsungapps",
  "com.android.providers.partnerbookmarks",
  "com.sec.knox.bluetooth",
  "com.sec.android.app.sbrowser",
  "com.samsung.android.videolist",
  "com.njlabs.showjava",
  "com.android.proxyhandler",
  "com.android.chrome",
  "com.android.managedprovisioning",
  "com.samsung.klmsagent",
  "com.google.android.play.games",
  "com.google.android.feedback",
  "com.sec.android.app.ringtoneBR",
  "com.microsoft.office.excel",
  "com.osp.app.signin",
  "com.android.wallpaper.livepicker",
  "com.google.android.onetimeinitializer",
  "com.google.android.ext.services",
  "com.google.android.ext.shared",
  "com.samsung.android.app.withtv",
  "com.samsung.android.weather",
  "com.dsi.ant.service.socket",
  "com.google.android.apps.photos",
  "com.samsung.android.smartmirroring",
  "com.android.printspooler",
  "com.android.dreams.basic",
  "com.google.android.apps.maps",
  "com.android.contacts",
  "com.samsung.android.app.galaxyfinder",
  "com.samsung.android.providers.context",
  "com.android.vpndialogs",
  "com.samsung.android.unifiedprofile",
  "com.dsi.ant.sample.acquirechannels",
  "com.sec.hearingadjust",
  "com.sec.enterprise.knox.attestation",
  "com.sec.android.app.myfiles",
  "com.samsung.android.framework.res",
  "com.samsung.android.bbc.fileprovider",
  "com.android.carrierconfig",
  "com.android.cts.priv.ctsshim",
  "com.android.defcontainer",
  "com.samsung.android.easysetup",
  "com.monotype.android.font.rosemary",
  "com.sec.android.provider.emergencymode",
  "com.microsoft.office.word",
  "com.arlosoft.macrodroid",
  "com.google.android.gm",
  "com.android.systemui",
  "com.sec.knox.shortcutsms",
  "com.android.providers.calendar",
  "com.google.android.apps.plus",
  "com.android.vending",
  "com.samsung.android.location",
  "com.android.certinstaller",
  "com.android.providers.blockednumber",
  "com.samsung.android.sm.policy",
  "com.android.providers.downloads",
  "com.google.android.webview",
  "com.google.android.gsf",
  "com.sec.android.wallpapercropper2",
  "com.samsung.android.email.provider",
  "com.samsung.android.video",
  "com.samsung.knox.rcp.components",
  "com.google.android.youtube",
  "com.android.htmlviewer",
  "com.microsoft.office.onenote",
  "de.blinkt.openvpn",
  "com.android.bookmarkprovider",
  "com.google.android.music",
  "com.samsung.safetyinformation",
  "com.android.providers.contacts",
  "com.samsung.android.snote",
  "com.android.bluetoothmidiservice",
  "com.google.android.apps.enterprise.dmagent",
  "com.sec.android.app.popupcalculator",
  "com.sec.android.widgetapp.webmanual",
  "com.csdroid.pkg",
  "com.sec.android.mimage.photoretouching",
  "com.google.android.talk",
  "com.sec.android.splitsound",
  "com.sec.android.sidesync30",
  "com.monotype.android.font.foundation",
  "com.android.documentsui",
  "com.lipinic.ping",
  "com.android.cts.ctsshim",
  "com.sec.android.app.camera",
  "com.android.sharedstoragebackup",
  "com.samsung.android.app.soundpicker",
  "com.google.android.setupwizard",
  "com.google.android.apps.magazines",
  "org.simalliance.openmobileapi.service",
  "com.android.wallpapercropper",
  "com.samsung.android.calendar",
  "com.samsung.android.provider.shootingmodeprovider",
  "com.samsung.knox.securefolder",
  "com.socialnmobile.dictapps.notepad.color.note",
  "com.microsoft.skydrive",
  "com.sec.android.daemonapp",
  "com.monotype.android.font.cooljazz",
  "com.sec.spp.push",
  "com.samsung.android.keyguardwallpaperupdator",
  "com.samsung.android.app.multiwindow",
  "com.google.android.videos",
  "com.google.android.syncadapters.contacts",
  "com.google.android.syncadapters.calendar",
  "com.pranayc.remotevncserver",
  "com.android.captiveportallogin",
  "com.sec.enterprise.mdm.vpn",
  "com.google.android.backuptransport",
  "com.google.android.gms",
  "com.gd.mobicore.pa",
  "com.android.statementservice",
  "com.google.android.configupdater",
  "com.sec.android.app.music",
  "com.samsung.android.app.smartcapture",
  "com.dsi.ant.plugins.antplus",
  "com.enhance.gameservice",
  "com.samsung.hs20provider",
  "com.android.pacprocessor",
  "com.samsung.android.sdk.handwriting",
  "com.samsung.android.app.spenhub",
  "com.samsung.android.app.talkback",
  "com.google.android.apps.docs",
  "com.monotype.android.font.chococooky",
  "com.google.android.printservice.recommendation",
  "com.sec.app.samsungprintservice",
  "com.samsung.android.sdk.professionalaudio.utility.jammonitor",
  "com.samsung.android.service.aircommand",
  "com.google.android.instantapps.supervisor",
  "com.skype.raider",
  "com.google.android.tts",
  "com.google.android.apps.books",
  "com.android.providers.media",
  "com.samsung.android.service.airviewdictionary",
  "com.samsung.android.timezone.autoupdate_N",
  "com.sec.android.app.clockpackage",
  "flipboard.boxer.app",
  "com.samsung.android.contacts",
  "com.android.emergency",
  "com.samsung.android.app.pinboard",
  "com.android.egg",
  "com.google.android.partnersetup",
  "com.android.storagemanager",
  "com.google.android.gsf.login",
  "com.sec.android.gallery3d.app.GalleryOpaqueActivity",
  "com.microsoft.office.apphost.LaunchActivity",
  "com.google.android.googlequicksearchbox.SearchActivity",
  "com.sec.android.app.samsungapps.SamsungAppsMainActivity",
  "com.sec.android.app.sbrowser.SBrowserMainActivity",
  "com.samsung.android.videolist.list.activity.VideoList",
  "com.njlabs.showjava.ui.Landing",
  "com.google.android.apps.chrome.Main",
  "com.google.android.gms.games.ui.destination.main.MainActivity",
  "com.microsoft.office.apphost.LaunchActivity",
  "com.google.android.apps.photos.home.HomeActivity",
  "com.google.android.maps.MapsActivity",
  "com.sec.android.app.myfiles.common.MainActivity",
  "com.microsoft.office.apphost.LaunchActivity",
  "com.arlosoft.macrodroid.LauncherActivity",
  "com.google.android.gm.ConversationListActivityGmail",
  "com.google.android.apps.plus.phone.HomeActivity",
  "com.android.vending.AssetBrowserActivity",
  "com.samsung.android.email.ui.activity.MessageListXL",
  "com.google.android.youtube.app.honeycomb.ShellHomeActivity",
  "com.microsoft.office.onenote.ui.ONMSplashActivity",
  "de.blinkt.openvpn.activities.MainActivity",
  "com.android.music.activitymanagement.TopLevelActivity",
  "com.samsung.android.snote.control.ui.filemanager.MainHomeActivity",
  "com.google.android.apps.enterprise.dmagent.DMAgentActivity",
  "com.sec.android.app.popupcalculator.Calculator",
  "com.csdroid.pkg.ui.MainActivity",
  "com.google.android.talk.SigningInActivity",
  "com.sec.android.sidesync30.ui.SideSyncActivity",
  "com.lipinic.ping.MainActivity",
  "com.sec.android.app.camera.Camera",
  "com.google.apps.dots.android.app.activity.CurrentsStartActivity",
  "com.android.calendar.AllInOneActivity",
  "com.socialnmobile.colornote.activity.Main",
  "com.microsoft.skydrive.MainActivity",
  "com.google.android.youtube.videos.EntryPoint",
  "com.pranayc.remotevncserver.VncActivity",
  "com.sec.android.app.music.common.activity.MusicMainActivity",
  "com.google.android.apps.docs.app.NewMainProxyActivity",
  "com.skype.raider.Main",
  "com.google.android.apps.books.app.BooksActivity",
  "com.sec.android.app.clockpackage.ClockPackage",
  "com.android.contacts.activities.PeopleActivity",
  "com.samsung.android.app.pinboard.ui.PinboardActivity"
]
"""
        // Each call parses the literal afresh into a list of strings in the literal's order,
        // duplicates included. getString returns each element as text.
        val forcedApps = JSONArray(forcedblacklist).let{json ->
            (0 until json.length()).map { json.getString(it) }
        }
        // Copied into a mutable list because update later removes this app's package from current.
        // An entry repeated in the literal ends up in current twice, so its toggle is issued
        // twice.
        current = forcedApps.toMutableList()
    }

    /**
     * Reports, without changing any app, which installed packages fall outside the literal list
     * below. That is the set WHITE mode would disable if this list were the whitelist, before the
     * guard and the exclusion of this app. It returns nothing; the result goes only to
     * ApplicationController.longd.
     */
    fun getHypotheticalBlockedApps(context: Context){
        val hypotheticalBlackList = """
  [
  "com.lenovo.launcher",
  "com.teslacoilsw.launcher",
  "com.teslacoilsw.launcher.prime",
  "com.sec.android.emergencylauncher",
  "com.sec.android.app.launcher",
  "com.bq.launcher",
  "com.quabelio.android.lazarus.second",
  "de.blinkt.openvpn",
  "com.pranayc.remotevncserver",
  "com.google.android.dialer",
  "com.google.android.apps.messaging",
  "com.google.android.apps.messaging",
  "com.android.vending",
  "com.google.android.apps.docs.editors.docs",
  "com.google.android.apps.docs.editors.slides",
  "com.google.android.apps.docs.editors.sheets",
  "com.google.android.marvin.talkback",
  "com.google.android.street",
  "com.adobe.reader",
  "com.google.android.calendar",
  "com.google.android.keep",
  "com.google.vr.vrcore",
  "com.google.android.inputmethod.latin",
  "com.google.android.apps.wallpaper",
  "com.samsung.aasaservice",
  "com.policydm",
  "com.wssyncmldm",
  "com.sec.android.soagent",
  "com.wssnps",
  "com.samsung.android.app.colorblind",
  "com.samsung.android.app.SettingsReceiver",
  "com.android.settings",
  "com.sec.android.providers.security",
  "com.android.providers.settings",
  "com.samsung.android.MtpApplication",
  "com.sec.android.app.SecSetupWizard",
  "com.sec.android.app.DataCreate",
  "com.samsung.android.bbc.bbcagent",
  "com.android.bluetooth",
  "com.sec.android.app.bluetoothtest",
  "com.samsung.ucs.agent.boot",
  "com.samsung.android.universalswitch",
  "com.samsung.android.fmm",
  "com.sec.factory.camera",
  "com.samsung.clipboardsaveservice",
  "com.samsung.android.clipboarduiservice",
  "com.samsung.cmh",
  "com.sec.android.diagmonagent",
  "com.samsung.android.sm",
  "com.samsung.android.sm.devicesecurity",
  "com.samsung.knox.kss",
  "com.samsung.android.app.filterinstaller",
  "com.android.location.fused",
  "com.dsi.ant.server",
  "com.samsung.networkui",
  "com.samsung.android.scloud",
  "com.sec.enterprise.knox.shareddevice.keyguard",
  "com.samsung.android.smartface",
  "com.samsung.android.securitylogagent",
  "com.sec.android.RilServiceModeApp",
  "com.samsung.knox.appsupdateagent",
  "com.android.shell",
  "com.android.wallpaperbackup",
  "com.qualcomm.location",
  "com.sec.usbsettings",
  "com.samsung.android.allshare.service.fileshare",
  "com.samsung.android.app.assistantmenu",
  "com.samsung.sec.android.application.csc",
  "com.qti.service.colorservice",
  "com.samsung.android.lool",
  "com.sec.android.app.wfdbroker",
  "com.sec.android.app.sysscope",
  "com.sec.knox.containeragent2",
  "com.android.inputdevices",
  "com.android.keychain",
  "com.samsung.SMT",
  "com.qualcomm.timeservice",
  "com.sec.knox.switcher",
  "com.samsung.android.beaconmanager",
  "com.samsung.dcmservice",
  "com.sec.android.app.wlantest",
  "com.samsung.storyservice",
  "com.sec.android.app.servicemodeapp",
  "com.sec.enterprise.mdm.services.simpin",
  "com.samsung.android.sm.provider",
  "com.sec.android.app.parser",
  "com.samsung.android.incallui",
  "com.sec.android.inputmethod",
  "com.samsung.android.personalpage.service",
  "com.quabelio.android.lazarus",
  "com.sec.android.emergencymode.service",
  "com.sec.factory",
  "com.samsung.faceservice",
  "com.sec.phone",
  "com.sec.knox.foldercontainer",
  "com.android.server.telecom",
  "com.qualcomm.location.XT",
  "com.sec.bcservice",
  "com.samsung.android.app.accesscontrol",
  "com.sec.android.preloadinstaller",
  "com.samsung.android.allshare.service.mediashare",
  "com.android.mms.service",
  "com.android.phone",
  "com.sec.modem.settings",
  "com.sec.android.app.hwmoduletest",
  "com.android.providers.telephony",
  "com.qualcomm.qti.ims",
  "com.sec.android.Preconfig",
  "com.samsung.android.svcagent",
  "com.sec.android.app.factorykeystring",
  "com.sec.android.app.wallpaperchooser",
  "com.sec.knox.knoxsetupwizardclient",
  "com.sec.android.provider.badge",
  "com.qapp.secprotect",
  "com.samsung.android.mdm",
  "com.android.calendar",
  "com.samsung.android.oneconnect",
  "com.sec.android.gallery3d",
  "com.sec.smartcard.manager",
  "com.android.backupconfirm",
  "com.sec.android.app.soundalive",
  "com.microsoft.office.powerpoint",
  "com.sec.android.app.chromecustomizations",
  "com.android.externalstorage",
  "com.android.providers.downloads.ui",
  "com.android.providers.userdictionary",
  "com.android.calllogbackup",
  "com.sec.android.widgetapp.samsungapps",
  "com.sec.android.easyMover.Agent",
  "com.samsung.android.sdk.professionalaudio.app.audioconnectionservice",
  "com.samsung.android.provider.filterprovider",
  "com.android.dreams.phototable",
  "com.android.mtp",
  "com.google.android.packageinstaller",
  "com.sec.enterprise.knox.cloudmdm.smdms",
  "com.google.android.googlequicksearchbox",
  "com.sec.android.providers.tasks",
  "com.sec.android.app.samsungapps",
  "com.android.providers.partnerbookmarks",
  "com.sec.knox.bluetooth",
  "com.sec.android.app.sbrowser",
  "com.samsung.android.videolist",
  "com.njlabs.showjava",
  "com.android.proxyhandler",
  "com.android.chrome",
  "com.android.managedprovisioning",
  "com.samsung.klmsagent",
  "com.google.android.play.games",
  "com.google.android.feedback",
  "com.sec.android.app.ringtoneBR",
  "com.microsoft.office.excel",
  "com.osp.app.signin",
  "com.android.wallpaper.livepicker",
  "com.google.android.onetimeinitializer",
  "com.google.android.ext.services",
  "com.google.android.ext.shared",
  "com.samsung.android.app.withtv",
  "com.samsung.android.weather",
  "com.dsi.ant.service.socket",
  "com.google.android.apps.photos",
  "com.samsung.android.smartmirroring",
  "com.android.printspooler",
  "com.android.dreams.basic",
  "com.google.android.apps.maps",
  "com.android.contacts",
  "com.samsung.android.app.galaxyfinder",
  "com.samsung.android.providers.context",
  "com.android.vpndialogs",
  "com.samsung.android.unifiedprofile",
  "com.dsi.ant.sample.acquirechannels",
  "com.sec.hearingadjust",
  "com.sec.enterprise.knox.attestation",
  "com.sec.android.app.myfiles",
  "com.samsung.android.framework.res",
  "com.samsung.android.bbc.fileprovider",
  "com.android.carrierconfig",
  "com.android.cts.priv.ctsshim",
  "com.android.defcontainer",
  "com.samsung.android.easysetup",
  "com.monotype.android.font.rosemary",
  "com.sec.android.provider.emergencymode",
  "com.microsoft.office.word",
  "com.arlosoft.macrodroid",
  "com.google.android.gm",
  "com.android.systemui",
  "com.sec.knox.shortcutsms",
  "com.android.providers.calendar",
  "com.google.android.apps.plus",
  "com.android.vending",
  "com.samsung.android.location",
  "com.android.certinstaller",
  "com.android.providers.blockednumber",
  "com.samsung.android.sm.policy",
  "com.android.providers.downloads",
  "com.google.android.webview",
  "com.google.android.gsf",
  "com.sec.android.wallpapercropper2",
  "com.samsung.android.email.provider",
  "com.samsung.android.video",
  "com.samsung.knox.rcp.components",
  "com.google.android.youtube",
  "com.android.htmlviewer",
  "com.microsoft.office.onenote",
  "de.blinkt.openvpn",
  "com.android.bookmarkprovider",
  "com.google.android.music",
  "com.samsung.safetyinformation",
  "com.android.providers.contacts",
  "com.samsung.android.snote",
  "com.android.bluetoothmidiservice",
  "com.google.android.apps.enterprise.dmagent",
  "com.sec.android.app.popupcalculator",
  "com.sec.android.widgetapp.webmanual",
  "com.csdroid.pkg",
  "com.sec.android.mimage.photoretouching",
  "com.google.android.talk",
  "com.sec.android.splitsound",
  "com.sec.android.sidesync30",
  "com.monotype.android.font.foundation",
  "com.android.documentsui",
  "com.lipinic.ping",
  "com.android.cts.ctsshim",
  "com.sec.android.app.camera",
  "com.android.sharedstoragebackup",
  "com.samsung.android.app.soundpicker",
  "com.google.android.setupwizard",
  "com.google.android.apps.magazines",
  "org.simalliance.openmobileapi.service",
  "com.android.wallpapercropper",
  "com.samsung.android.calendar",
  "com.samsung.android.provider.shootingmodeprovider",
  "com.samsung.knox.securefolder",
  "com.socialnmobile.dictapps.notepad.color.note",
  "com.microsoft.skydrive",
  "com.sec.android.daemonapp",
  "com.monotype.android.font.cooljazz",
  "com.sec.spp.push",
  "com.samsung.android.keyguardwallpaperupdator",
  "com.samsung.android.app.multiwindow",
  "com.google.android.videos",
  "com.google.android.syncadapters.contacts",
  "com.google.android.syncadapters.calendar",
  "com.pranayc.remotevncserver",
  "com.android.captiveportallogin",
  "com.sec.enterprise.mdm.vpn",
  "com.google.android.backuptransport",
  "com.google.android.gms",
  "com.gd.mobicore.pa",
  "com.android.statementservice",
  "com.google.android.configupdater",
  "com.sec.android.app.music",
  "com.samsung.android.app.smartcapture",
  "com.dsi.ant.plugins.antplus",
  "com.enhance.gameservice",
  "com.samsung.hs20provider",
  "com.android.pacprocessor",
  "com.samsung.android.sdk.handwriting",
  "com.samsung.android.app.spenhub",
  "com.samsung.android.app.talkback",
  "com.google.android.apps.docs",
  "com.monotype.android.font.chococooky",
  "com.google.android.printservice.recommendation",
  "com.sec.app.samsungprintservice",
  "com.samsung.android.sdk.professionalaudio.utility.jammonitor",
  "com.samsung.android.service.aircommand",
  "com.google.android.instantapps.supervisor",
  "com.skype.raider",
  "com.google.android.tts",
  "com.google.android.apps.books",
  "com.android.providers.media",
  "com.samsung.android.service.airviewdictionary",
  "com.samsung.android.timezone.autoupdate_N",
  "com.sec.android.app.clockpackage",
  "flipboard.boxer.app",
  "com.samsung.android.contacts",
  "com.android.emergency",
  "com.samsung.android.app.pinboard",
  "com.android.egg",
  "com.google.android.partnersetup",
  "com.android.storagemanager",
  "com.google.android.gsf.login",
  "com.sec.android.gallery3d.app.GalleryOpaqueActivity",
  "com.microsoft.office.apphost.LaunchActivity",
  "com.google.android.googlequicksearchbox.SearchActivity",
  "com.sec.android.app.samsungapps.SamsungAppsMainActivity",
  "com.sec.android.app.sbrowser.SBrowserMainActivity",
  "com.samsung.android.videolist.list.activity.VideoList",
  "com.njlabs.showjava.ui.Landing",
  "com.google.android.apps.chrome.Main",
  "com.google.android.gms.games.ui.destination.main.MainActivity",
  "com.microsoft.office.apphost.LaunchActivity",
  "com.google.android.apps.photos.home.HomeActivity",
  "com.google.android.maps.MapsActivity",
  "com.sec.android.app.myfiles.common.MainActivity",
  "com.microsoft.office.apphost.LaunchActivity",
  "com.arlosoft.macrodroid.LauncherActivity",
  "com.google.android.gm.ConversationListActivityGmail",
  "com.google.android.apps.plus.phone.HomeActivity",
  "com.android.vending.AssetBrowserActivity",
  "com.samsung.android.email.ui.activity.MessageListXL",
  "com.google.android.youtube.app.honeycomb.ShellHomeActivity",
  "com.microsoft.office.onenote.ui.ONMSplashActivity",
  "de.blinkt.openvpn.activities.MainActivity",
  "com.android.music.activitymanagement.TopLevelActivity",
  "com.samsung.android.snote.control.ui.filemanager.MainHomeActivity",
  "com.google.android.apps.enterprise.dmagent.DMAgentActivity",
  "com.sec.android.app.popupcalculator.Calculator",
  "com.csdroid.pkg.ui.MainActivity",
  "com.google.android.talk.SigningInActivity",
  "com.sec.android.sidesync30.ui.SideSyncActivity",
  "com.lipinic.ping.MainActivity",
  "com.sec.android.app.camera.Camera",
  "com.google.apps.dots.android.app.activity.CurrentsStartActivity",
  "com.android.calendar.AllInOneActivity",
  "com.socialnmobile.colornote.activity.Main",
  "com.microsoft.skydrive.MainActivity",
  "com.google.android.youtube.videos.EntryPoint",
  "com.pranayc.remotevncserver.VncActivity",
  "com.sec.android.app.music.common.activity.MusicMainActivity",
  "com.google.android.apps.docs.app.NewMainProxyActivity",
  "com.skype.raider.Main",
  "com.google.android.apps.books.app.BooksActivity",
  "com.sec.android.app.clockpackage.ClockPackage",
  "com.android.contacts.activities.PeopleActivity",
  "com.samsung.android.app.pinboard.ui.PinboardActivity"
]
"""
        // Parsed the same way as the forced list. Order and duplicates do not matter here, because
        // the list is only used for contains tests.
        val listedApps = JSONArray(hypotheticalBlackList).let{json ->
            (0 until json.length()).map { json.getString(it) }
        }

        // Uses the passed context, whereas update always uses ApplicationController.instance.
        val installedPackageNames = DeviceUtils.getInstalledPackageNames(context)
        // Same split as others in update: installed order is kept, and a listed entry that is not
        // installed has no effect. For example, installed [a, b] and list [b, z] give [a].
        val hypotheticalBlockedApps = installedPackageNames.asSequence().filter{!listedApps.contains(it)}.toMutableList()
        // Logged as a JSON array under the given tag; this is the method's only output.
        ApplicationController.longd("hypotheticalBlockedApps", hypotheticalBlockedApps.toJson())
    }

    // Applies the stored list once, after all lists above are initialized.
    init {
        // update reads mode and ApplicationController.instance, so the first access to any member
        // of this object must come after that instance exists. In WHITE mode, a stored list under
        // 30 entries makes this first pass apply nothing.
        update()
    }
}
