// Stand-in for AndroidX ActivityResultContracts: the photo picker's media types (the contracts
// themselves are the merged androidx.fragment.app.h0_2).
package androidx.activity.result.contract

class ActivityResultContracts {
    /**
     * Unlike AndroidX, where PickVisualMedia is itself a contract, here it only holds the media
     * types.
     */
    class PickVisualMedia {
        sealed interface VisualMediaType

        object ImageOnly : VisualMediaType
    }
}
