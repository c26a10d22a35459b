/* Stands in for the FFmpeg library bundled with the app (libffmpeg.so, loaded before libFilePlayer.so):
 * it links Debian's libavcodec, libavutil and libswscale so that their symbols are loaded first. */
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

unsigned ffmpeg_version(void)
{
	return avutil_version() && swscale_version() ? avcodec_version() : 0;
}
