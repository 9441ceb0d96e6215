/*
 * Saves an edited bitmap off the main thread and reports progress through two LiveData fields:
 * savingState goes from IDLE to SAVING to FINISHED, and uri then receives whatever the save helper
 * returned.
 */
package com.cyrafen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrafen.helpers.SavePictureHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditorActivityViewModel : ViewModel() {
    enum class SavingState { IDLE, SAVING, FINISHED }

    var uri = MutableLiveData<Uri>()
    var savingState = MutableLiveData(SavingState.IDLE)
    fun saveImage(activity: Activity, bitmap: Bitmap) {
        // The coroutine runs on the IO dispatcher, so values are sent with postValue rather than
        // set; FINISHED is posted before the uri.
        viewModelScope.launch(Dispatchers.IO) {
            savingState.postValue(SavingState.SAVING)
            // The file name is the current time in milliseconds followed by ".png".
            val savedUri = SavePictureHelper.saveImage(activity, "${System.currentTimeMillis()}.png", activity.getString(R.string.app_name), bitmap, false)
            savingState.postValue(SavingState.FINISHED)
            uri.postValue(savedUri)
        }
    }

}
