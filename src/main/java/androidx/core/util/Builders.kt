/*
 * Top-level functions that each return a new platform builder: PrecomputedText params from a
 * paint, ContentInfo from a clip and source or from an existing ContentInfo, and an empty
 * WindowInsets builder, each made by calling the builder's constructor directly.
 */
package androidx.core.util

import android.content.ClipData
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsets

/**
 * PrecomputedText.Params.Builder needs API 28 or later.
 */
fun createParamsBuilder(param: TextPaint) : PrecomputedText.Params.Builder
{
  return PrecomputedText.Params.Builder(param)
}

/**
 * ContentInfo.Builder needs API 31 or later, so callers must check the SDK level first.
 */
fun createContentInfoBuilder(clip: ClipData, source: Int) : ContentInfo.Builder
{
  return ContentInfo.Builder(clip,source)
}

/**
 * Starts from an existing ContentInfo, so it needs API 31 just like createContentInfoBuilder.
 */
fun copyContentInfoBuilder(contentInfo: ContentInfo) : ContentInfo.Builder
{
  return ContentInfo.Builder(contentInfo)
}

/**
 * WindowInsets.Builder needs API 29 or later.
 */
fun createWindowInsetsBuilder() : WindowInsets.Builder
{
  return WindowInsets.Builder()
}

fun noOp(){}
