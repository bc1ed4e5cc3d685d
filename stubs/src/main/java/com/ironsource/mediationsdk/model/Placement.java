// Stand-in for the IronSource SDK's placement, as the rewarded video listener receives it.
package com.ironsource.mediationsdk.model;

public class Placement {
}
