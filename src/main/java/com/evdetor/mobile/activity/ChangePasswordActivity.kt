package com.evdetor.mobile.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.actions.misc.UpdatePasswordAction
import app.ui.binding.ChangePasswordBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.snp.mobile.R

class ChangePasswordActivity : RWAppCompatActivity() {
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ChangePasswordBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.container)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.change_password_title)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_change_password, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.save -> {
                lifecycleScope.launch {
                    val action = UpdatePasswordAction(
                            getActionHost(),
                            binding.password.text.toString(),
                            binding.passwordConfirmation.text.toString(),
                            null,
                            false,
                            true
                    )

                    val result = (action.handle() as? UpdatePasswordAction.FailedResult)?.fieldErrors

                    withContext(Dispatchers.Main) {
                        fun errorFor(field: UpdatePasswordAction.PasswordField) =
                                result?.get(field)
                                        ?.joinToString("\n")

                        binding.password.error = errorFor(
                                UpdatePasswordAction.PasswordField.Password
                        )
                        binding.passwordConfirmation.error = errorFor(
                                UpdatePasswordAction.PasswordField.Confirmation
                        )
                    }
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
