/**
 * Re-exports Layout.width as screenWidth; reading it initializes Layout, so it is 240.
 */
interface ScreenMetrics {
	int screenWidth = Layout.width;
}
