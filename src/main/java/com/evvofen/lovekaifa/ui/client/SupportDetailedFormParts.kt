/*
 * Holds the text lambdas for the support form's delete-draft confirmation: the delete button in
 * LoginColors.Error, a cancel label and the prompt asking whether to delete the draft.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evvofen.lovekaifa.ui.theme.LoginColors

object SupportDetailedFormParts {

	val deleteDraftButton: @Composable RowScope.() -> Unit = {
		Text(
			text = "删除草稿",
			color = LoginColors.Error,
		)
	}

	val cancelButton: @Composable RowScope.() -> Unit = {

			Text("取消")
	}

	val deleteConfirmText: @Composable () -> Unit = {
		Text("删除这份需求草稿？")
	}
}
