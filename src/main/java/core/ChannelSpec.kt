package core

/** How a push notification is posted: its priority, channel and category. */
data class ChannelSpec(val priority: Int, val channelId: String, val category: String)
