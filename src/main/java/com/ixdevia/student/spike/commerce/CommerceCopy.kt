/*
 * Holds the fixed student-facing text for the plan, pack and payment screens, and turns server
 * codes into messages. A raw code field goes through code() first, which returns null for blank or
 * literal "null" values. error() maps a code to a message, and message() shows a background result
 * as a toast. CHECK_LATER is the fallback text in both mappings.
 */
package com.ixdevia.student.spike.commerce

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object CommerceCopy {
    const val TITLE = "প্ল্যান ও ব্যালেন্স"
    const val PACK = "Physics প্যাক"
    const val TOPUP = "AI রিচার্জ"
    const val POLICY = "প্যাকের নিয়ম"
    const val TERMS = "শর্ত প্রযোজ্য"
    const val AI = "AI Tutor"
    const val CONSENT = "প্যাকের সুবিধাগুলো বুঝেছি।"
    const val PAY = "bKash-এ পেমেন্ট করো"
    const val PACK_PREPARING = "প্যাকের ভিডিওবুক প্রস্তুত হচ্ছে।"
    /**
     * Any code that neither mapping recognises ends on this text.
     */
    const val CHECK_LATER = "পেমেন্ট যাচাই সম্পূর্ণ হয়নি। আবার টাকা দেওয়ার আগে অবস্থা দেখে নাও।"
    const val NOT_READY = "পেমেন্ট এখনো চালু হয়নি।"
    const val UNAVAILABLE = "প্ল্যানের তথ্য আনা যায়নি। আবার চেষ্টা করো।"
    /**
     * Each pair holds a policy heading and its body text, kept in the order listed.
     */
    val policy = listOf(
        "প্যাকে যা পাবে" to "কেনার সময় এই প্যাকে থাকা ভিডিওবুকগুলো এককালীন দামে পাবে। নতুন ভিডিও, ভবিষ্যতের আপডেট ও AI Tutor এতে অন্তর্ভুক্ত নয়।",
        "নিজের কাছে সেভ রাখো" to "ডাউনলোড করা ভিডিওবুক নেট ছাড়াই দেখা যাবে। মুছে ফেললে বা ডিভাইস বদলালে নিজের কাছে সেভ করা কপিটি প্রয়োজন হবে।",
        "আবার ডাউনলোড" to "কনটেন্ট ও সেবা চালু থাকা সাপেক্ষে আবার ডাউনলোড করা যাবে। সেবা বন্ধ হলে পুনরায় ডাউনলোড বা হারানো কপি ফেরত পাওয়া যাবে না। আগে সেভ করা ভিডিওবুক ব্যবহার করতে পারবে।",
        "সমস্যা হলে জানাও" to "ডাউনলোড সম্পূর্ণ না হলে বা ভিডিওবুক না চললে আমাদের জানাও। সমস্যা দেখে সমাধান বা প্রযোজ্য ফেরতের ব্যবস্থা করা হবে।"
    )

    /** The error code a server answer carries; null when it carries none. */
    fun code(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Tells the student how a background step ended, as a short toast: "bildok" a payment went
     * through, "bilerr" it did not, "exp" the account data was saved.
     */
    fun message(context: Context, code: String) {
        // Only "bildok" and "exp" get their own text; "bilerr" and any other code show
        // CHECK_LATER.
        val text = when (code) {
            "bildok" -> "পেমেন্ট সম্পন্ন হয়েছে।"
            "exp" -> "তথ্য সেভ হয়েছে।"
            else -> CHECK_LATER
        }
        // Posting to the main looper lets background work call this, since a Toast needs a Looper
        // thread. The application context keeps the posted task from holding on to the caller's
        // context.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context.applicationContext, text, Toast.LENGTH_LONG).show() }
    }

    // Unknown codes fall back to the "check payment status" message.
    fun error(code: String) = when (code) {
        "COMMERCE_ORDER_PENDING" -> CHECK_LATER
        "BKASH_NOT_CONFIGURED" -> NOT_READY
        "COMMERCE_ALREADY_OWNED" -> "এই Physics প্যাক তোমার কেনা আছে।"
        "COMMERCE_POLICY_CONFLICT" -> "দাম বা প্ল্যান বদলেছে। নতুন তথ্য দেখে নাও।"
        "MANUAL_PAYMENT_INVALID" -> "সঠিক ট্রানজেকশন ID ও নম্বরের শেষ চার অঙ্ক লেখো।"
        "AI_CREDITS_REQUIRED" -> "আজকের ফ্রি প্রশ্ন শেষ। AI প্ল্যান বা রিচার্জ নাও।"
        else -> CHECK_LATER
    }
}
