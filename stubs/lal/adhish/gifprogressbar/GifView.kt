package lal.adhish.gifprogressbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Stand-in for the GifView of the gifprogressbar library, which no registry here serves: an image
 * view that shows the resource given to setImageResource, without animating it.
 */
class GifView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs)
