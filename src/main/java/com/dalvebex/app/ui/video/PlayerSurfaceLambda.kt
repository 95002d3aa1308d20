/*
 * Shares one ExoPlayer across the three callbacks that host it in Compose, so releasing it in the
 * dispose kind ends playback for the view that the other kinds built and bound.
 */
package com.dalvebex.app.ui.video

import android.content.Context
import android.view.LayoutInflater

import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import kotlin.Unit

import net.nearbyapp.R

// Kind 0 releases the player on dispose, 1 inflates the player view, any other kind binds the player to the view.
public class PlayerSurfaceLambda(

    private val player: ExoPlayer,

    private val classId: Byte,

) : Function1<Any, Any> {

    public override fun invoke(value: Any): Any {

      when(classId.toInt()) {
        0 -> {

          val scope = value as DisposableEffectScope

          return scope.onDispose { player.release() }

        }

        1 -> {

          val context = value as Context

          // Inflated without a parent, so the layout root itself is returned, and it must be a
          // PlayerView for the cast to hold.
          val view = LayoutInflater.from(context).inflate(R.layout.video_player_view, null) as PlayerView

          // A tap pauses the player when it is playing and plays it otherwise.
          view.setOnClickListener { if (player.isPlaying) player.pause() else player.play() }

          return view

        }

        else -> {

          val view = value as PlayerView

          return Unit.apply { view.setPlayer(player) }

        }

      }

    }

}
