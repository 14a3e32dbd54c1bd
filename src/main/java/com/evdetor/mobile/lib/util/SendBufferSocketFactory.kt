/*
 * Socket factory that sets a fixed send buffer size on each socket it creates. Every createSocket
 * overload uses the delegate when there is one, otherwise builds a plain Socket with the same
 * arguments, then passes it through applySendBufferSize.
 */
package com.evdetor.mobile.lib.util

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

class SendBufferSocketFactory(private val sendBufferSize: Int, private val delegate: SocketFactory?) : SocketFactory() {
    override fun createSocket(): Socket =
        applySendBufferSize(delegate?.createSocket() ?: Socket())

    override fun createSocket(host: String, port: Int): Socket =
        applySendBufferSize(delegate?.createSocket(host, port) ?: Socket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        applySendBufferSize(delegate?.createSocket(host, port, localHost, localPort) ?: Socket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        applySendBufferSize(delegate?.createSocket(host, port) ?: Socket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        applySendBufferSize(delegate?.createSocket(address, port, localAddress, localPort) ?: Socket(address, port, localAddress, localPort))

    /**
     * Overloads given a host return sockets that are already connected, so only the no-argument
     * socket gets the size before connecting.
     */
    private fun applySendBufferSize(socket: Socket): Socket = socket.apply {
            // The qualified this is needed because inside apply a bare sendBufferSize means the
            // socket's own property.
            sendBufferSize = this@SendBufferSocketFactory.sendBufferSize
        }
}
