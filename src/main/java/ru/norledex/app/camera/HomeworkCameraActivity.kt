package ru.norledex.app.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat

/**
 * Takes one photo of a homework page with the device camera (the system's image-capture screen)
 * into the uri it was given, and finishes with RESULT_OK once the shot is there, otherwise with
 * RESULT_CANCELED.
 */
class HomeworkCameraActivity : ComponentActivity() {
    private val output: Uri? get() = IntentCompat.getParcelableExtra(intent, EXTRA_OUTPUT, Uri::class.java)

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        setResult(if (saved) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    // The app declares CAMERA, so the image-capture screen may only be opened once it is granted.
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val uri = output
        if (granted && uri != null) {
            takePicture.launch(uri)
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the camera is already open; its result still arrives here.
        if (savedInstanceState == null) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    companion object {
        private const val EXTRA_OUTPUT = "output"

        fun intent(context: Context, uri: Uri): Intent = Intent(context, HomeworkCameraActivity::class.java).putExtra(EXTRA_OUTPUT, uri)
    }
}
