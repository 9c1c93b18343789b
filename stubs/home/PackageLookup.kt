// Facade: PackageManager.getPackageInfo(name, PackageInfoFlags) (API 33) under the names the app uses.
package home

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PackageLookup {
    @JvmStatic
    fun getInfo(packageManager: PackageManager, packageName: String, flags: PackageManager.PackageInfoFlags): PackageInfo =
        packageManager.getPackageInfo(packageName, flags)

    @JvmStatic
    fun defaultFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
