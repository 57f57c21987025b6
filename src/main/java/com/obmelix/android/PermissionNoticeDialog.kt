/*
 * Explains why the app needs camera, Bluetooth or install permission before it asks for it. Each
 * public function picks an icon, title, subtitle and tagged feature lines, then passes them to one
 * private builder. The builder inflates a shared layout, fills it, adds one styled row per feature
 * and wires both buttons to dismiss the dialog and call back. The dialog cannot be cancelled any
 * other way, and its width is set once it is showing.
 */
package com.obmelix.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

object PermissionNoticeDialog {

    /**
     * Camera notice with three feature rows; onAllow runs from the positive button.
     */
    fun showCameraNotice(
        context: Context,
        onAllow: () -> Unit,
        onCancel: (() -> Unit)? = null,
    ) {
        show(
            context = context,
            iconRes = R.drawable.ic_permission_camera,
            title = "相机权限申请说明",
            subtitle = "扫描识别硬件标识码所需权限",
            features = listOf(
                "【扫码拍摄】" to "用于拍照或扫描手边的设备条形码与二维码",
                "【快速识别】" to "自动读取并识别提取设备序列号 (SN) 或 IMEI 码",
                "【隐私承诺】" to "仅用于条码识别，绝不上传或存储您的相机照片",
            ),
            positiveText = "去授权",
            negativeText = "取消",
            onAllow = onAllow,
            onCancel = onCancel,
        )
    }

    fun showBluetoothNotice(
        context: Context,
        isAndroid12Plus: Boolean,
        onAllow: () -> Unit,
        onCancel: (() -> Unit)? = null,
    ) {
        // isAndroid12Plus picks both the title and the feature list. The pre-12 list explains that
        // location is requested for Bluetooth scanning; the subtitle is the same in both cases.
        val title = if (isAndroid12Plus) "蓝牙权限申请说明" else "蓝牙打印定位权限说明"
        val features = if (isAndroid12Plus) {
            listOf(
                "【搜索连接】" to "查找并建立与附近驰腾蓝牙打印机的硬件连接",
                "【标签打印】" to "将生成的设备报告与模板数据发送至打印机进行打标",
                "【静默回连】" to "在打印机附近时自动恢复连接，提升操作效率",
            )
        } else {
            listOf(
                "【旧系统搜索】" to "Android 11 及以下原生系统搜索蓝牙设备依赖定位权限",
                "【标签打印】" to "用于发现蓝牙打印机并发送试打印与打标指令",
                "【隐私保护】" to "仅用于蓝牙搜索，绝不记录、收集或存储您的地理位置",
            )
        }
        show(
            context = context,
            iconRes = R.drawable.ic_permission_bluetooth,
            title = title,
            subtitle = "连接附近驰腾标签打印机所需权限",
            features = features,
            positiveText = "去授权",
            negativeText = "取消",
            onAllow = onAllow,
            onCancel = onCancel,
        )
    }

    /**
     * Install notice has only two feature rows.
     */
    fun showInstallNotice(
        context: Context,
        onAllow: () -> Unit,
        onCancel: (() -> Unit)? = null,
    ) {
        show(
            context = context,
            iconRes = R.drawable.ic_permission_install,
            title = "应用安装权限说明",
            subtitle = "安装应用新版本所需的必要权限",
            features = listOf(
                "【软件更新】" to "允许验机宝自动安装下载完成的最新 APK 升级包",
                "【版本体验】" to "获取最新的性能优化、修复与功能迭代",
            ),
            positiveText = "去授权",
            negativeText = "取消",
            onAllow = onAllow,
            onCancel = onCancel,
        )
    }

    /**
     * Builds and shows the dialog. Features are rendered in list order, and the callbacks run only
     * from the two buttons.
     */
    private fun show(
        context: Context,
        iconRes: Int,
        title: String,
        subtitle: String,
        features: List<Pair<String, String>>,
        positiveText: String,
        negativeText: String,
        onAllow: () -> Unit,
        onCancel: (() -> Unit)?,
    ) {
        // Inflated without a parent, so the root's layout size is not applied; the window width is
        // set explicitly after showing.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_permission_notice, null)
        // Not cancelable: back and outside taps do nothing, so the two buttons are the only way to
        // close the dialog.
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .create()

        // A transparent window background leaves the inflated layout's own background as the only
        // one visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val ivIcon = view.findViewById<ImageView>(R.id.iv_dialog_icon)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val tvSubtitle = view.findViewById<TextView>(R.id.tv_dialog_subtitle)
        val featuresContainer = view.findViewById<LinearLayout>(R.id.ll_permission_features)
        val btnNegative = view.findViewById<MaterialButton>(R.id.btn_dialog_negative)
        val btnPositive = view.findViewById<MaterialButton>(R.id.btn_dialog_positive)

        ivIcon.setImageResource(iconRes)
        tvTitle.text = title
        tvSubtitle.text = subtitle
        btnNegative.text = negativeText
        btnPositive.text = positiveText

        // Clears any children the layout predefines, so the container ends up with exactly one
        // TextView per feature.
        featuresContainer.removeAllViews()
        features.forEachIndexed { index, pair ->
            val featureTag = pair.first
            val featureDesc = pair.second
            
            val featureTv = TextView(context).apply {
                // Tag and description are joined by one space, so spans ending at
                // featureTag.length cover only the tag.
                val fullText = "$featureTag $featureDesc"
                val spannable = SpannableStringBuilder(fullText)
                // 标签部分：字体加粗 + 主色
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    featureTag.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.j4_primary)),
                    0,
                    featureTag.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // setTextColor below colors the whole text, but the ForegroundColorSpan keeps the
                // tag in the primary color; only the description shows the secondary color.
                text = spannable
                textSize = 12.5f
                setTextColor(ContextCompat.getColor(context, R.color.j4_text_secondary))
                setLineSpacing(4f, 1f)
                // The first row gets no top padding; later rows get 6dp, e.g. density 2.75 gives
                // 16.5, truncated to 16 px.
                if (index > 0) {
                    setPadding(0, (6 * context.resources.displayMetrics.density).toInt(), 0, 0)
                }
            }
            featuresContainer.addView(featureTv)
        }

        // Each button dismisses first and then calls back; with a null onCancel the negative
        // button only closes the dialog.
        btnNegative.setOnClickListener {
            dialog.dismiss()
            onCancel?.invoke()
        }
        btnPositive.setOnClickListener {
            dialog.dismiss()
            onAllow()
        }

        // The width is set after show() so it applies to the window the dialog has already set up.
        dialog.show()
        
        // Dialog width: 330dp, at most 85% of the screen width
        val targetWidth = (330 * context.resources.displayMetrics.density).toInt()
        // Example: density 3 gives 990 px; on a 1080 px wide screen 85% is 918, so the dialog is
        // 918 px wide.
        val finalWidth = kotlin.math.min(targetWidth, (context.resources.displayMetrics.widthPixels * 0.85).toInt())
        dialog.window?.setLayout(finalWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
