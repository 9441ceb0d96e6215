/*
 * Runs the first screen: a LoadingManager splash over an age gate, then the consent check, then
 * the editor. A mark kept from an earlier start hides the gate and starts the consent check under
 * the splash, and the editor opens when the splash ends. Without a mark, Continue keeps the
 * centred row's mark and starts the consent check, and its completion opens the editor. The age
 * list is a snapping RecyclerView whose centred row is highlighted once scrolling stops.
 */
package com.cyrafen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.cyrafen.adapters.AgeGroupAdapter
import com.cyrafen.adapters.NeutralAgeGroup
import com.cyrafen.helpers.HelperManager
import com.cyrafen.helpers.LoadingManager

/**
 * The launcher: a splash, then the age gate, then consent. A mark kept from an earlier start
 * skips the age gate and opens the editor when the splash ends.
 */
class MainActivity : MasterActivity(), LoadingManager.LoadingManagerListener, MyApplication.ConsentCompletedListener {

    private val loadingManager = LoadingManager()
    private val ageGroupAdapter = AgeGroupAdapter()
    private val snapHelper = LinearSnapHelper()
    private val layoutManager = LinearLayoutManager(this)
    /**
     * Null only on a first start, or until an age group has been kept; it picks which path the
     * callbacks below take.
     */
    private var keptMark: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        keptMark = preferences().getString(NeutralAgeGroup.SH_PR_AGE_GROUP, null)
        if (keptMark != null) {
            findViewById<View>(R.id.age_gate).visibility = View.GONE
            // Returning early leaves the list without an adapter or listeners, which is fine
            // because the gate is never shown on this path.
            return
        }

        val ageGroups = findViewById<RecyclerView>(R.id.age_groups)
        ageGroups.layoutManager = layoutManager
        ageGroups.adapter = ageGroupAdapter
        snapHelper.attachToRecyclerView(ageGroups)
        // The list shows three rows and the adapter wraps every 8; "--" (index 3) starts in the
        // middle row, far from either end.
        val start = Int.MAX_VALUE / 2 / 8 * 8 + 3
        // Worked number: Int.MAX_VALUE / 2 = 1073741823, which rounds down to 1073741816, a
        // multiple of 8; adding 3 gives 1073741819, and that position mod 8 is 3.
        ageGroupAdapter.setCenterItemPosition(start)
        // Putting row start - 1 at the top places start in the middle of the three visible rows.
        layoutManager.scrollToPositionWithOffset(start - 1, 0)
        ageGroups.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    // Position -1 matches no row, so nothing is highlighted while the list moves.
                    ageGroupAdapter.setCenterItemPosition(-1)
                } else {
                    val position = centredPosition()
                    ageGroupAdapter.setCenterItemPosition(position)
                    // Only the settled row is rebound, so that row is redrawn with its highlight.
                    ageGroupAdapter.notifyItemChanged(position)
                }
            }
        })
        findViewById<View>(R.id.btn_continue).setOnClickListener { onContinue() }
    }

    override fun onFirstInit() {
        loadingManager.initLoadingScreen(this, this)
        loadingManager.showLoading(this)
        // Without a kept mark, the consent check waits for Continue.
        keptMark?.let { checkConsent(loadingManager, it, this) }
    }

    override fun onPause() {
        super.onPause()
        loadingManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        loadingManager.onResume()
    }

    override fun onLoadingFinish() {
        loadingManager.hideLoading()
        // Without a kept mark, the editor opens from onConsentCompleted instead, after Continue.
        if (keptMark != null) openEditor()
    }

    override fun onConsentCompleted() {
        // With a kept mark, the splash is still showing here; speeding it up lets onLoadingFinish
        // open the editor sooner.
        if (keptMark != null) loadingManager.speedUpLoading() else openEditor()
    }

    private fun onContinue() {
        if (HelperManager.isCrazyTesterClickDetected()) return
        val mark = ageGroupAdapter.getAgeGroupMark(centredPosition())
        // The "--" row (index 3 of each 8) has an empty mark, so landing on it is refused.
        if (mark.isEmpty()) {
            Toast.makeText(this, R.string.choose_age_group, Toast.LENGTH_SHORT).show()
            return
        }
        // The mark is stored before consent runs, so any later start takes the kept-mark path.
        preferences().edit().putString(NeutralAgeGroup.SH_PR_AGE_GROUP, mark).apply()
        checkConsent(loadingManager, mark, this)
    }

    /**
     * Assumes the list has laid-out rows: findSnapView gives null when there are none, and the !!
     * then throws.
     */
    private fun centredPosition() = layoutManager.getPosition(snapHelper.findSnapView(layoutManager)!!)

    /**
     * A private preferences file named after the package; the tests read the same file.
     */
    private fun preferences() = getSharedPreferences(packageName, MODE_PRIVATE)

    private fun openEditor() {
        startActivity(Intent(this, EditorActivity::class.java))
        // Finishing means Back from the editor does not return to this screen.
        finish()
    }
}
