// Stand-in for the maio SDK v2's reward data, which no registry serves.
package jp.maio.sdk.android.v2.rewarddata

class RewardData
