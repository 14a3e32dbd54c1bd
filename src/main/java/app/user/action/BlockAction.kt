/*
 * Supplies the Block level, title, success text and icon to MetaBlockUserAction, which decides
 * eligibility, asks for confirmation and sends the request.
 */
package app.user.action

import actionhost.ActionHost
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.users.RWUser
import nl.snp.mobile.R

class BlockAction(
    host: ActionHost,
    user: RWUser,
) : MetaBlockUserAction(host, user) {
    override val titleRes = R.string.block
    override val successMessageRes = R.string.blockSuccess
    override val resultCode = R.drawable.ic_block_24dp
    override val level = Follow.Level.Block
}
