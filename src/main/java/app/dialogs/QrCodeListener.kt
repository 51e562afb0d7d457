/*
 * Receives the text of a decoded QR code from the scanner.
 */
package app.dialogs

interface QrCodeListener {
    fun onCodeScanned(code : String)
}
