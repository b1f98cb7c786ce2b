/*
 * Small helpers: nullable Boolean branching that returns its receiver for chaining, and a click
 * action with a shared 300 ms debounce. It also looks up an error text by a prefixed name, and
 * stores the last PrivetecCredential as JSON in the privetec_account preferences.
 */
package com.privetec.sdk.seayooaccount.support

import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.getString
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.toJson

/**
 * Same behavior as yes: runs the block only for true, and null counts as not true.
 */
fun Boolean?.invoke(exe: () -> Unit): Boolean? = apply { if (true == this) exe() }

fun Boolean?.yes(yesAction: () -> Unit): Boolean? = apply { if (true == this) yesAction() }

/**
 * Runs for false and also for null, so yes and no chained on one value run exactly one of the two
 * blocks.
 */
fun Boolean?.no(noAction: () -> Unit): Boolean? = apply { if (true != this) noAction() }

// Click handler that ignores clicks within 300 ms of the previous one
var View.action: () -> Unit
    get() = {}
    set(value) {
        // Reading action always yields an empty lambda, so only the setter has an effect. The
        // timestamp is one top-level value shared by every view, so a click on any view within 300
        // ms of an accepted click elsewhere is dropped too.
        this.setOnClickListener {
            if (System.currentTimeMillis() - lastClickActionTimestamp > 300) {
                lastClickActionTimestamp = System.currentTimeMillis()
                value()
            }
        }
    }

private var lastClickActionTimestamp: Long = 0

@JvmName("setActionListener")
fun View.setAction(action: () -> Unit) {
    this.action = action
}

/**
 * Looks up the text named prefix_receiver; for example, "1001".getErrorString("error") asks for
 * error_1001. Any Exception or Error, including a null application context, returns the receiver
 * unchanged.
 */
fun String.getErrorString(errorNamePrefix: String): String {
    return try {
        "${errorNamePrefix}_$this".getString(ApplicationContextProvider.autoContext!!)
    } catch (e: Exception) {
        printStackTrace { e }
        this
    } catch (e: Error) {
        printStackTrace { e }
        this
    }
}

private const val LAST_PRIVETEC_ACCOUNT = "last_privetec_account"

/**
 * Reads the stored JSON with an empty default and parses it with Gson, where the TypeToken carries
 * the target type; any parsing failure gives null.
 */
fun SharePreferenceUtils.getLastPrivetecAccount(): PrivetecCredential? {
    val json: String = getString(LAST_PRIVETEC_ACCOUNT, "", "privetec_account")
    return try {
        Gson().fromJson(json, object : TypeToken<PrivetecCredential>() {}.type)
    } catch (e: JsonParseException) {
        printStackTrace { e }
        null
    } catch (e: Exception) {
        printStackTrace { e }
        null
    }
}

fun SharePreferenceUtils.setLastPrivetecAccount(privetecAccount: PrivetecCredential) {
    // Writes under the same key and preferences name that the getter reads.
    putString(LAST_PRIVETEC_ACCOUNT, privetecAccount.toJson(), "privetec_account")
}

fun SharePreferenceUtils.clearLastPrivetecAccount() {
    remove(LAST_PRIVETEC_ACCOUNT, "privetec_account")
}
