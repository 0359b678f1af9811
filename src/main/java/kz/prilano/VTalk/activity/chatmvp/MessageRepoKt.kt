package kz.prilano.VTalk.activity.chatmvp
