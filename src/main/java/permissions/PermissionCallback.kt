package permissions

interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
