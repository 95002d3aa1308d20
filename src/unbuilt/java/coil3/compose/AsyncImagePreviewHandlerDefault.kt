/*
 * Defines how a request becomes a painter state for previews, with a default that runs the request
 * through the loader just like the non-preview path in launchJob.
 */
package coil3.compose

import coil3.RealImageLoader
import coil3.network.internal.asPainter_55t9_rM
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult

internal interface AsyncImagePreviewHandler {
  suspend fun handle(imageLoader: RealImageLoader, request: ImageRequest): AsyncImagePainter.State

  companion object {
    /**
     * Default preview handler that sets the painter based on the result of [RealImageLoader.execute].
     */
    val Default = object : AsyncImagePreviewHandler {
      override suspend fun handle(imageLoader: RealImageLoader, request: ImageRequest): AsyncImagePainter.State {
        when (val result = imageLoader.execute(request)) {
          is SuccessResult -> {
            // This uses the context of the passed request, whereas launchJob uses the context of
            // result.request.
            val painter = asPainter_55t9_rM(result.image, request.context)
            return AsyncImagePainter.State.Success(painter, result)
          }
          is ErrorResult -> {
            // An error result without an image yields a null painter instead of failing.
            val painter = result.image?.let { asPainter_55t9_rM(it, request.context) }
            return AsyncImagePainter.State.Error(painter, result)
          }
        }
      }
    }
  }
}
