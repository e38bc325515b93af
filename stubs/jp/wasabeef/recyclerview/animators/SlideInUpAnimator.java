// Stand-in for the animators library, whose served builds do not fit recyclerview 28: an item
// animator for the support RecyclerView that animates adds, moves and removals as the default
// animator does.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class SlideInUpAnimator extends DefaultItemAnimator {
}
