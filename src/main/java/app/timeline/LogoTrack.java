/*
 * Plays one text overlay as a track: resetPlayback sizes and renders titleText for the view, and
 * advance hands the rendered bitmap out through codecState without moving the play position.
 */
package app.timeline;

public class LogoTrack extends ImageTrack {

        public TextSegment titleText;

        @Override
        public long resetPlayback(int viewWidth, int viewHeight)
        {
            super.resetPlayback(viewWidth,viewHeight);
            codecState = null;
            if(titleText!=null)
            {
                titleText.setOutputSize(viewWidth,viewHeight);
                // The text size scales from 40 at 1280 pixels on the longer side, so a 1920x1080
                // view gives 1920/1280*40 = 60.
                if(viewWidth >= viewHeight)
                    titleText.setTextSize(viewWidth / 1280.0F * 40.0F);
                else
                    titleText.setTextSize(viewHeight / 1280.0F * 40.0F);
                titleText.readSample(null,(long)playPosition);
            }
            return 1;
        }

        @Override
        public int seekTo(int position,int viewWidth,int viewHeight)
        {
            return 1;
        }

        @Override
        public int advance()
        {
            if(titleText == null) return -1;

            // playPosition is not advanced here, so every call exposes the same bitmap, and seekTo
            // ignores its target as well.
            codecState = titleText.bitmap;
            counter =4;

            return 1;
        }
        public LogoTrack(int trackType,String projectId) {
            super(trackType,projectId,1);
            name = name + "(logoTrack)";
        }

}
