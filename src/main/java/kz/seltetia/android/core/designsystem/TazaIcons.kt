/*
 * Gathers the Material outlined icons the app uses into one object, so screens read an app-level
 * name such as TazaIcons.add instead of importing from the icon library directly. Each property is
 * a plain val holding an ImageVector taken from the androidx material icons set, and the object
 * holds no other state or logic. Kotlin initializes all of an object's properties together when
 * the object is first touched, so the first read of any icon resolves every entry here, and later
 * reads return the same stored reference. Changing the right-hand side of one line changes that
 * icon everywhere the property is read, while the property name that callers depend on stays the
 * same.
 */
package kz.seltetia.android.core.designsystem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.automirrored.outlined.TrendingDown
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Brightness4
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CenterFocusStrong
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Domain
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Nightlight
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Numbers
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhoneCallback
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because this is an object with plain vals, its members can be read outside composition as well
 * as inside a composable, with no remember or CompositionLocal involved.
 */
object TazaIcons {

    val add: ImageVector = Icons.Outlined.Add
    val archive: ImageVector = Icons.Outlined.Archive
    val camera: ImageVector = Icons.Outlined.CameraAlt
    val car: ImageVector = Icons.Outlined.DirectionsCar
    val check: ImageVector = Icons.Outlined.Check
    val checkCircle: ImageVector = Icons.Outlined.CheckCircle
    val chevronLeft: ImageVector = Icons.Outlined.ChevronLeft
    val chevronRight: ImageVector = Icons.Outlined.ChevronRight
    val close: ImageVector = Icons.Outlined.Close
    val copy: ImageVector = Icons.Outlined.ContentCopy
    val card: ImageVector = Icons.Outlined.CreditCard
    val delete: ImageVector = Icons.Outlined.Delete
    /**
     * The property name and the glyph differ: devices is drawn with PhoneAndroid. When tracing an
     * icon seen on screen back to this file, search by the glyph name.
     */
    val devices: ImageVector = Icons.Outlined.PhoneAndroid
    val document: ImageVector = Icons.Outlined.Description
    val download: ImageVector = Icons.Outlined.Download
    val edit: ImageVector = Icons.Outlined.Edit
    val error: ImageVector = Icons.Outlined.ErrorOutline
    /**
     * Expenses are shown with the shopping cart glyph, not a money or receipt glyph. The separate
     * money and receipt entries below use other icons.
     */
    val expense: ImageVector = Icons.Outlined.ShoppingCart
    /**
     * Taken from the AutoMirrored set, so Compose flips it horizontally when the layout direction
     * is right-to-left. The same holds for help, logout, message, report, external, trendUp,
     * trendDown and chat, which are the other Icons.AutoMirrored entries here.
     */
    val feed: ImageVector = Icons.AutoMirrored.Outlined.ListAlt
    val help: ImageVector = Icons.AutoMirrored.Outlined.HelpOutline
    val history: ImageVector = Icons.Outlined.History
    val info: ImageVector = Icons.Outlined.Info
    /**
     * key is drawn with the Badge glyph, not a key glyph.
     */
    val key: ImageVector = Icons.Outlined.Badge
    val keyboard: ImageVector = Icons.Outlined.Keyboard
    val link: ImageVector = Icons.Outlined.Link
    val lock: ImageVector = Icons.Outlined.Lock
    val logout: ImageVector = Icons.AutoMirrored.Outlined.Logout
    val message: ImageVector = Icons.AutoMirrored.Outlined.Message
    val mic: ImageVector = Icons.Outlined.Mic
    /**
     * money uses the wallet glyph, while payments uses the Payments glyph, so the two look
     * different.
     */
    val money: ImageVector = Icons.Outlined.AccountBalanceWallet
    val more: ImageVector = Icons.Outlined.MoreHoriz
    val moon: ImageVector = Icons.Outlined.Nightlight
    val notifications: ImageVector = Icons.Outlined.Notifications
    val number: ImageVector = Icons.Outlined.Numbers
    /**
     * owner is shown with the Verified check-badge glyph.
     */
    val owner: ImageVector = Icons.Outlined.Verified
    val payments: ImageVector = Icons.Outlined.Payments
    val people: ImageVector = Icons.Outlined.People
    val percent: ImageVector = Icons.Outlined.Percent
    val person: ImageVector = Icons.Outlined.Person
    val personAdd: ImageVector = Icons.Outlined.PersonAdd
    val phone: ImageVector = Icons.Outlined.Phone
    val play: ImageVector = Icons.Outlined.PlayArrow
    val qr: ImageVector = Icons.Outlined.QrCode
    val receipt: ImageVector = Icons.Outlined.Receipt
    val repeat: ImageVector = Icons.Outlined.Repeat
    /**
     * report uses the ShowChart line graph, while bar below uses BarChart, so the two report-style
     * entries render differently.
     */
    val report: ImageVector = Icons.AutoMirrored.Outlined.ShowChart
    val schedule: ImageVector = Icons.Outlined.Schedule
    val search: ImageVector = Icons.Outlined.Search
    val settings: ImageVector = Icons.Outlined.Settings
    val share: ImageVector = Icons.Outlined.Share
    val sparkles: ImageVector = Icons.Outlined.AutoAwesome
    /**
     * staff uses Groups and people uses People, which are two separate glyphs.
     */
    val staff: ImageVector = Icons.Outlined.Groups
    val stop: ImageVector = Icons.Outlined.Stop
    val sun: ImageVector = Icons.Outlined.WbSunny
    val sync: ImageVector = Icons.Outlined.Sync
    /**
     * tag is drawn with the Sell price-tag glyph.
     */
    val tag: ImageVector = Icons.Outlined.Sell
    val tune: ImageVector = Icons.Outlined.Tune
    val upload: ImageVector = Icons.Outlined.Upload
    val visibility: ImageVector = Icons.Outlined.Visibility
    val visibilityOff: ImageVector = Icons.Outlined.VisibilityOff
    /**
     * wash uses Business and building uses Domain. The two are different building glyphs, so
     * swapping one name for the other at a call site changes what is shown.
     */
    val wash: ImageVector = Icons.Outlined.Business
    val warning: ImageVector = Icons.Outlined.Warning
    val wifiOff: ImageVector = Icons.Outlined.WifiOff
    /**
     * offline uses CloudOff and wifiOff uses WifiOff. Callers pick between them by name, and
     * nothing here ties them together.
     */
    val offline: ImageVector = Icons.Outlined.CloudOff
    val calendar: ImageVector = Icons.Outlined.CalendarMonth
    val external: ImageVector = Icons.AutoMirrored.Outlined.OpenInNew
    /**
     * Because trendUp and trendDown are auto-mirrored, in a right-to-left layout the rising arrow
     * points up and to the left rather than up and to the right.
     */
    val trendUp: ImageVector = Icons.AutoMirrored.Outlined.TrendingUp
    val trendDown: ImageVector = Icons.AutoMirrored.Outlined.TrendingDown
    val chat: ImageVector = Icons.AutoMirrored.Outlined.Chat
    val bar: ImageVector = Icons.Outlined.BarChart
    /**
     * viewfinder is drawn with the CenterFocusStrong glyph.
     */
    val viewfinder: ImageVector = Icons.Outlined.CenterFocusStrong
    val circle: ImageVector = Icons.Outlined.Circle
    val building: ImageVector = Icons.Outlined.Domain
    val waveform: ImageVector = Icons.Outlined.GraphicEq
    /**
     * pulse uses MonitorHeart and waveform uses GraphicEq, which are separate glyphs.
     */
    val pulse: ImageVector = Icons.Outlined.MonitorHeart
    val personOff: ImageVector = Icons.Outlined.PersonOff
    /**
     * phoneCall uses PhoneCallback and is distinct from phone, which uses the plain Phone glyph.
     */
    val phoneCall: ImageVector = Icons.Outlined.PhoneCallback
    val power: ImageVector = Icons.Outlined.PowerSettingsNew
    /**
     * star, starEmpty and starOff map to three different entries of the outlined set: Star,
     * StarBorder and StarOutline. A rating that toggles between filled and unfilled must choose
     * which of the last two it pairs with star.
     */
    val star: ImageVector = Icons.Outlined.Star
    val starEmpty: ImageVector = Icons.Outlined.StarBorder
    val starOff: ImageVector = Icons.Outlined.StarOutline
    val today: ImageVector = Icons.Outlined.Today
    /**
     * Together with sun and moon this gives three theme-mode glyphs, and themeAuto uses
     * Brightness4.
     */
    val themeAuto: ImageVector = Icons.Outlined.Brightness4
    val radar: ImageVector = Icons.Outlined.Radar
    /**
     * minus uses the Remove glyph and pairs visually with add at the top of the object, for
     * example in an increment and decrement control.
     */
    val minus: ImageVector = Icons.Outlined.Remove
}
