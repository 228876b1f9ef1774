/*
 * Shows a form that either logs a user in with email and password or sends new credentials for the
 * stored account, choosing the mode from the "ui_login" intent extra in initViews. Input goes from
 * the two text fields through verified() into handle(), which posts a form body to one of two
 * endpoints. The response callbacks drive changeUIState, whose state 4 saves the user name and
 * login flag before the screen finishes. The type field is read afterwards by the analytics hooks,
 * back handling and handle(), and a global layout listener keeps the form scrolled above the soft
 * keyboard.
 */
package com.github.shadowsocks

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.alibaba.android.arouter.facade.annotation.Route
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.exception.ApiException
import com.github.shadowsocks.http.exception.ApiRuntimeException
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.KeyboardUtil
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.UserInfoUtil
import com.github.shadowsocks.widget.BackEventDetectEditText

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.FormBody

import org.json.JSONObject

import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * The Route path lets the Router utility open this screen by path, the same way this class opens
 * "/app/main".
 */
@Route(path = "/app/login")
class LoginActivity : FragmentActivity(), View.OnClickListener {

    /**
     * Mode selector: 2904 runs the login flow and 3004 the credential update flow. Any other value
     * leaves the tip texts unset and makes the button do nothing. It stays 2904 until initViews
     * reads the intent extra.
     */
    private var type = 2904

    companion object {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Called after setContentView because it looks up the root view, which exists only once
        // the layout is inflated.
        keepLoginBtnNotOver()
        // Touching the background hides the keyboard and takes focus from the user name field.
        // Returning false lets the scroll view still handle the touch.
        root.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                KeyboardUtil.hideKeyboard(this@LoginActivity);
                this@LoginActivity.findViewById<View>(R.id.root)?.findViewById<BackEventDetectEditText>(R.id.edtUserName)?.let {
                    it.clearFocus()
                }
                return false
            }
        })
        initViews()
        changeUIState(0)
    }

    override fun onStart() {
        super.onStart()
        // Starts a page timer under the name for the current mode. onStop ends the same name, so
        // type must not change between the two calls.
        when (type) {
            2904 -> {

                StatEx.onPageStart(this@LoginActivity, "VIEWS_LOGIN_PAGE")
            }
            3004 -> {

                StatEx.onPageStart(this@LoginActivity, "VIEWS_UPDATE_LOGIN_PAGE")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        when (type) {
            2904 -> {

                StatEx.onPageEnd(this@LoginActivity, "VIEWS_LOGIN_PAGE")
            }
            3004 -> {

                StatEx.onPageEnd(this@LoginActivity, "VIEWS_UPDATE_LOGIN_PAGE")
            }
        }
    }

    override fun onBackPressed() {
        // Back closes the screen only in login mode; in update mode the press is ignored.
        if(type == 2904) {
            super.onBackPressed()
        }
    }

    /**
     * States 0, 1, 2, 4 and 5 show the button and hide the spinner, while 3 shows the spinner and
     * hides the button while a request runs. Only 0 moves focus to the user name field.
     */
    fun changeUIState(status:Int) {
        try {
            when (status) {
                //0 正常初始状状态
                0 -> {
                    loadingProgress.visibility = View.GONE
                    tvlogin.visibility = View.VISIBLE;
                    edtUserName.requestFocus()
                }
                1 -> {
                    loadingProgress.visibility = View.GONE
                    tvlogin.visibility = View.VISIBLE;
                }
                2 -> {
                    loadingProgress.visibility = View.GONE
                    tvlogin.visibility = View.VISIBLE;
                }
                3 -> {
                    loadingProgress.visibility = View.VISIBLE
                    tvlogin.visibility = View.GONE;
                }

                4 -> {
                    loadingProgress.visibility = View.GONE
                    tvlogin.visibility = View.VISIBLE;
                }
                5 -> {
                    loadingProgress.visibility = View.GONE
                    tvlogin.visibility = View.VISIBLE;
                }
            }
        } catch (ee: Exception) {

        }
        // The save sits outside the try, so an exception while changing views cannot skip it.
        if (status == 4) {
            saveUserInfo()
        }
    }

    /**
     * 界面初始化
     */
    private fun initViews() {
        // When the extra is missing, the screen falls back to login mode.
        type = this.intent.getIntExtra("ui_login", 2904);
        when (type) {
            2904 -> {
                tvTips.text = getString(R.string.txt_login_tips)
                tvlogin.text = getString(R.string.txt_login)
                StatEx.logPageCreated(this, "VIEWS_LOGIN_PAGE")
            }
            3004 -> {
                tvTips.text = getString(R.string.txt_update_passwd_tips)
                tvlogin.text = getString(R.string.txt_update)
                StatEx.logPageCreated(this, "VIEWS_UPDATE_LOGIN_PAGE")
            }
        }
        tvlogin.setOnClickListener(this)
        imgDeleteUserName.setOnClickListener(this)
        imgDeletePassword.setOnClickListener(this)
        // Each clear icon is visible only while its field has text; INVISIBLE keeps the icon's
        // space in the layout.
        edtUserName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (s.length > 0) {
                        imgDeleteUserName.visibility = View.VISIBLE
                    } else {
                        imgDeleteUserName.visibility = View.INVISIBLE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        edtPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (s.length > 0) {
                        imgDeletePassword.visibility = View.VISIBLE
                    } else {
                        imgDeletePassword.visibility = View.INVISIBLE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun keepLoginBtnNotOver() {
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                // The visible frame's bottom edge is subtracted from the full root view height to
                // estimate the keyboard height, so a 2000 px root with r.bottom 1200 gives 800.
                findViewById<ScrollView>(R.id.root).getWindowVisibleDisplayFrame(r)
                val screenHeight = findViewById<ScrollView>(R.id.root).rootView.height
                val keypadHeight = screenHeight - r.bottom
                // A gap of 200 px or less counts as no keyboard, and the form scrolls back to the
                // top.
                if (keypadHeight > 200) { // 说明键盘打开了

                    val scrollViewH = findViewById<ScrollView>(R.id.root).height
                    val containerViewH = findViewById<LinearLayout>(R.id.loginContainer).height

                    // The free space below the form is scrollViewH - containerViewH, and only the
                    // part of the keyboard beyond it needs scrolling. For example, keyboard 800,
                    // scroll view 1600 and form 1200 give 800 - 400 = 400 px.
                    val extraScroll = keypadHeight - (scrollViewH - containerViewH)
                    if (extraScroll > 0) {
                        findViewById<ScrollView>(R.id.root).smoothScrollTo(0, extraScroll);
                    }
                } else {
                    findViewById<ScrollView>(R.id.root).smoothScrollTo(0, 0);
                }

            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!) {
            tvlogin -> {
                // A request is sent only when the input passes verification, which shows a toast
                // for the first rule that fails.
                if (verified()) {
                    handle()
                }
            }
            imgDeleteUserName -> {
                clearUserName()
            }
            imgDeletePassword -> {
                clearPassword()
            }
        }
    }
    
    private fun handle() {
        when (type) {
            2904 -> {
                loginByNameAndPasswd()
            }
            3004 -> {
                updateNameAndPasswd()
            }
        }
    }

    /**
     * 清理用户名
     */
    private fun clearUserName() {
        edtUserName.setText("")
    }

    /**
     * 清理密码
     */
    private fun clearPassword() {
        edtPassword.setText("")
    }

    fun getUserName(): String {
        return edtUserName.text.toString()
    }

    private fun getPasswd(): String {
        return edtPassword.text.toString()
    }


    /**
     * 验证数据的合法性
     */
    private fun verified():Boolean {
        // Checks run in order (empty name, email format, empty password), and only the first
        // failure is reported.
        if (getUserName().length == 0) {
            Toast.makeText(this, getString(R.string.txt_null_username), Toast.LENGTH_SHORT).show()
            return false
        } else if (!isValidEmail(edtUserName.text)) {
            Toast.makeText(this, getString(R.string.txt_email_format_error), Toast.LENGTH_SHORT).show()
            return false
        } else if (getPasswd().length == 0) {
            Toast.makeText(this, getString(R.string.txt_null_passwd), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun isValidEmail(target: CharSequence?):Boolean {
        if (target == null) {
            return false
        } else {
            // Android's EMAIL_ADDRESS pattern must match the whole text, not just a part of it.
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * 更新用户密码和用户名
     */
    private fun updateNameAndPasswd() {
        // The spinner is shown first, and each callback restores the button through state 4 or 5.
        changeUIState(3)
        // The current account name comes from stored user info and is sent with a fixed literal as
        // the password. The new name and password are taken from the fields.
        val oldUsername = UserInfoUtil.getUserName(this)
        val oldPassword = "DEFAULT_PASSWORD_PLACEHOLDER"
        val builder = FormBody.Builder()
        builder.add("username", oldUsername!!)
        builder.add("password", oldPassword)
        builder.add("newUsername", getUserName());
        builder.add("newPassword", getPasswd());
        val body = builder.build()
        NetworkManager.getInstance().post(this, "api/updateup", body, object : JSONResponseHandler() {

            override fun onSuccess(response: JSONObject?) {
                Lg.d("绑定邮箱成功 $response")

                // State 4 stores the new user name and login flag before the activity finishes.
                changeUIState(4);
                StatEx.logSignUp(getUserName(), true)
                finish()

            }

            override fun onFailure(statusCode: Int, e: Throwable?) {
                Lg.d("绑定邮箱失败, $statusCode, ${e?.message}")
                changeUIState(5)
                StatEx.logSignUp(false)
                // Only ApiException messages are shown to the user; other failures just bring the
                // button back.
                if (e != null && e is ApiException) {
                    Toast.makeText(this@LoginActivity, e.message.toString(), Toast.LENGTH_LONG).show()
                }
                StatEx.logException(ApiRuntimeException("api/updateup code: $statusCode, ${e?.message}"))
            }
        });
    }
    /**
     * 用户名+密码 登录
     */
    private fun loginByNameAndPasswd() {
        changeUIState(3)
        val builder = FormBody.Builder()
        builder.add("username", getUserName())
        builder.add("password", getPasswd())
        val body = builder.build()
        NetworkManager.getInstance().post(this, "api/uplogin", body, object : JSONResponseHandler() {
            override fun onSuccess(response: JSONObject?) {
                Lg.d("登录成功, $response")
                // This saves the typed user name and login flag before the token and level are
                // stored below.
                changeUIState(4)
                response?.let {
                    // Fields are read with opt getters, so missing keys give default values
                    // instead of throwing.
                    val token = it.optString("token")
                    UserInfoUtil.setToken(this@LoginActivity, token)
                    val info = it.optJSONObject("info")
                    info?.let {
                        // A missing level counts as 0 and is stored as is. Any level below 2 shows
                        // the expired toast, so level 1 is stored as 1 and the toast appears.
                        val level = it.optInt("level", 0)
                        val remaining = it.optLong("remaining")
                        val expire = it.optString("expire")
                        Preferences.setUserVip(this@LoginActivity, (if (level == 2) 2 else level))
                        if (level < 2) {
                            Toast.makeText(this@LoginActivity, getString(R.string.txt_vip_expired), Toast.LENGTH_LONG).show()
                        }
                        Lg.d("level: $level, remaining: $remaining, expire: $expire")
                    }
                }

                StatEx.logLogin(getUserName(), true)
                // The main screen is opened and this activity is finished, so the login screen
                // does not stay on the back stack.
                Router.open(this@LoginActivity, "/app/main")
                finish()

            }

            override fun onFailure(statusCode: Int, e: Throwable?) {
                Lg.d("登录失败, $statusCode, ${e?.message}")
                changeUIState(5)
                // The message is shown for every failure. When e or its message is null, the toast
                // shows the text null.
                Toast.makeText(this@LoginActivity, e?.message.toString(), Toast.LENGTH_SHORT).show()
                StatEx.logLogin(false)
                StatEx.logException(ApiRuntimeException("api/uplogin code: $statusCode, ${e?.message}"))
            }
        });
    }

    /**
     *保存用户数据到本地
     */
    private fun saveUserInfo() {
        // Only the name from the field and the login flag are stored here; the token is saved
        // separately in the login callback.
        UserInfoUtil.setUserName(this,getUserName())
        UserInfoUtil.setUserLogin(this,true)

    }
}
