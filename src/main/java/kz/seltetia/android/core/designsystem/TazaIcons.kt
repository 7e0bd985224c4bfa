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
import androidx.compose.material.icons.outlined.Receipt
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
 * Single place that maps app-level icon names to Material outlined vectors, so screens never
 * import Material icons directly. Swapping a glyph here changes it everywhere the name is used,
 * and every entry stays in the outlined style so icons look alike across screens.
 */
object TazaIcons {

    val Add: ImageVector = Icons.Outlined.Add
    val Archive: ImageVector = Icons.Outlined.Archive
    val Camera: ImageVector = Icons.Outlined.CameraAlt
    val Car: ImageVector = Icons.Outlined.DirectionsCar
    val Check: ImageVector = Icons.Outlined.Check
    val CheckCircle: ImageVector = Icons.Outlined.CheckCircle
    val ChevronLeft: ImageVector = Icons.Outlined.ChevronLeft
    val ChevronRight: ImageVector = Icons.Outlined.ChevronRight
    val Close: ImageVector = Icons.Outlined.Close
    val Copy: ImageVector = Icons.Outlined.ContentCopy
    val Card: ImageVector = Icons.Outlined.CreditCard
    val Delete: ImageVector = Icons.Outlined.Delete
    val Devices: ImageVector = Icons.Outlined.PhoneAndroid
    val Document: ImageVector = Icons.Outlined.Description
    val Download: ImageVector = Icons.Outlined.Download
    val Edit: ImageVector = Icons.Outlined.Edit
    val Error: ImageVector = Icons.Outlined.ErrorOutline
    val Expense: ImageVector = Icons.Outlined.ShoppingCart
    /**
     * Directional glyphs come from the AutoMirrored set, which flips them in right-to-left
     * layouts. Replacing one with its plain Outlined twin would leave it pointing the wrong way in
     * those locales.
     */
    val Feed: ImageVector = Icons.AutoMirrored.Outlined.ListAlt
    val Help: ImageVector = Icons.AutoMirrored.Outlined.HelpOutline
    val History: ImageVector = Icons.Outlined.History
    val Info: ImageVector = Icons.Outlined.Info
    /**
     * Key is drawn with the Badge glyph, not a key shape, so a search for a key icon by Material
     * name will not find this entry.
     */
    val Key: ImageVector = Icons.Outlined.Badge
    val Keyboard: ImageVector = Icons.Outlined.Keyboard
    val Link: ImageVector = Icons.Outlined.Link
    val Lock: ImageVector = Icons.Outlined.Lock
    val Logout: ImageVector = Icons.AutoMirrored.Outlined.Logout
    val Message: ImageVector = Icons.AutoMirrored.Outlined.Message
    val Mic: ImageVector = Icons.Outlined.Mic
    val Money: ImageVector = Icons.Outlined.AccountBalanceWallet
    val More: ImageVector = Icons.Outlined.MoreHoriz
    val Moon: ImageVector = Icons.Outlined.Nightlight
    val Notifications: ImageVector = Icons.Outlined.Notifications
    val Number: ImageVector = Icons.Outlined.Numbers
    /**
     * Owner maps to the Verified glyph, which is also a common choice for a generic verified
     * state. Reusing it there would make the two look the same.
     */
    val Owner: ImageVector = Icons.Outlined.Verified
    val Payments: ImageVector = Icons.Outlined.Payments
    val People: ImageVector = Icons.Outlined.People
    val Percent: ImageVector = Icons.Outlined.Percent
    val Person: ImageVector = Icons.Outlined.Person
    val PersonAdd: ImageVector = Icons.Outlined.PersonAdd
    val Phone: ImageVector = Icons.Outlined.Phone
    val Play: ImageVector = Icons.Outlined.PlayArrow
    val Qr: ImageVector = Icons.Outlined.QrCode
    val Receipt: ImageVector = Icons.Outlined.Receipt
    val Repeat: ImageVector = Icons.Outlined.Repeat
    val Report: ImageVector = Icons.AutoMirrored.Outlined.ShowChart
    val Schedule: ImageVector = Icons.Outlined.Schedule
    val Search: ImageVector = Icons.Outlined.Search
    val Settings: ImageVector = Icons.Outlined.Settings
    val Share: ImageVector = Icons.Outlined.Share
    val Sparkles: ImageVector = Icons.Outlined.AutoAwesome
    val Staff: ImageVector = Icons.Outlined.Groups
    val Stop: ImageVector = Icons.Outlined.Stop
    val Sun: ImageVector = Icons.Outlined.WbSunny
    val Sync: ImageVector = Icons.Outlined.Sync
    val Tag: ImageVector = Icons.Outlined.Sell
    val Tune: ImageVector = Icons.Outlined.Tune
    val Upload: ImageVector = Icons.Outlined.Upload
    val Visibility: ImageVector = Icons.Outlined.Visibility
    val VisibilityOff: ImageVector = Icons.Outlined.VisibilityOff
    /**
     * Wash shows the Business glyph, and Building below shows Domain. The two names stay separate
     * so either can change on its own.
     */
    val Wash: ImageVector = Icons.Outlined.Business
    val Warning: ImageVector = Icons.Outlined.Warning
    val WifiOff: ImageVector = Icons.Outlined.WifiOff
    /**
     * Offline uses CloudOff while WifiOff keeps the Wi-Fi glyph. They are separate names so a
     * screen can pick the one that fits its wording.
     */
    val Offline: ImageVector = Icons.Outlined.CloudOff
    val Calendar: ImageVector = Icons.Outlined.CalendarMonth
    /**
     * External keeps the AutoMirrored OpenInNew so the arrow points toward the reading direction.
     */
    val External: ImageVector = Icons.AutoMirrored.Outlined.OpenInNew
    /**
     * TrendUp and TrendDown are mirrored in right-to-left layouts, so their slope follows the
     * reading direction rather than staying fixed.
     */
    val TrendUp: ImageVector = Icons.AutoMirrored.Outlined.TrendingUp
    val TrendDown: ImageVector = Icons.AutoMirrored.Outlined.TrendingDown
    val Chat: ImageVector = Icons.AutoMirrored.Outlined.Chat
    val Bar: ImageVector = Icons.Outlined.BarChart
    /**
     * Viewfinder borrows CenterFocusStrong because the outlined set imported here has no glyph by
     * that name.
     */
    val Viewfinder: ImageVector = Icons.Outlined.CenterFocusStrong
    val Circle: ImageVector = Icons.Outlined.Circle
    val Building: ImageVector = Icons.Outlined.Domain
    val Waveform: ImageVector = Icons.Outlined.GraphicEq
    val Pulse: ImageVector = Icons.Outlined.MonitorHeart
    val PersonOff: ImageVector = Icons.Outlined.PersonOff
    val PhoneCall: ImageVector = Icons.Outlined.PhoneCallback
    val Power: ImageVector = Icons.Outlined.PowerSettingsNew
    /**
     * Star, StarEmpty and StarOff map to three different glyphs. Star is the filled shape, while
     * StarBorder and StarOutline are both empty outlines. Code that switches between states should
     * pick the pair it needs rather than assume the two empty ones match.
     */
    val Star: ImageVector = Icons.Outlined.Star
    val StarEmpty: ImageVector = Icons.Outlined.StarBorder
    val StarOff: ImageVector = Icons.Outlined.StarOutline
    val Today: ImageVector = Icons.Outlined.Today
    /**
     * ThemeAuto uses Brightness4 next to Sun and Moon, so a theme picker can show all three
     * choices with distinct glyphs.
     */
    val ThemeAuto: ImageVector = Icons.Outlined.Brightness4
}
