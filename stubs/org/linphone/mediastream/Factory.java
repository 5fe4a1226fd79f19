/* Stand-in for the media engine's Factory (org.linphone.mediastream); the app only names it as a type. */
package org.linphone.mediastream;

public class Factory {
}
