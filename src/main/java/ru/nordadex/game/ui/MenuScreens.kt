/*
 * Draws the app's menu screens with Jetpack Compose and holds the static text of the rules and
 * about pages. HomeMenu lays its buttons over background images and hands each tap to a callback
 * from its caller, so navigation lives outside these composables. DifficultyScreen reports the
 * chosen BotDifficulty the same way. AboutScreen renders whatever list of sections it is given,
 * which is how rulesSections and aboutSections reach the screen. The cards shown in those sections
 * are looked up by id in HatoDeck through the cards helper.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.nordadex.game.BuildConfig
import ru.nordadex.game.R
import ru.nordadex.game.rules.BotDifficulty
import ru.nordadex.game.rules.HatoDeck

/** A menu entry; the primary one is filled, the others outlined. */
@Composable
fun MenuButton(text: String, onClick: () -> Unit, primary: Boolean = false, modifier: Modifier = Modifier) {
    // The outlined variant gets the surface colour as its fill instead of Material's transparent
    // default, so the menu background does not show through it.
    if (primary) Button(onClick = onClick, modifier = modifier) { Text(text) }
    else OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.surface),
    ) { Text(text) }
}

/**
 * A borderless button with a 20dp icon and white text; the icon has no content description because
 * the text beside it already names the button.
 */
@Composable
private fun IconMenuButton(text: String, icon: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        Text(text, modifier = Modifier.padding(start = 6.dp), color = Color.White)
    }
}

@Composable
fun HomeMenu(
    padding: PaddingValues,
    onPlay: () -> Unit,
    onTutorial: () -> Unit,
    onOnline: () -> Unit,
    onAchievements: () -> Unit,
    onRules: () -> Unit,
    onAbout: () -> Unit,
    onSettings: () -> Unit,
    onExit: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // Box draws its children in order: the background first, the landscape strip over it, and
        // the row of title and buttons on top.
        Image(painterResource(R.drawable.hato_menu_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // FillBounds stretches the strip across the full width and the bottom 35% of the height,
        // ignoring the image's aspect ratio.
        Image(
            painterResource(R.drawable.hato_menu_landscape), null,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.35f),
            contentScale = ContentScale.FillBounds,
        )
        // The caller's padding is applied first, then 16dp inside it.
        Row(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title whatever width the 260dp column leaves, and
            // aspectRatio(4f) makes its height a quarter of that width. On an 800dp wide screen
            // with no outer padding, the title is 800 - 32 - 260 = 508dp wide and 127dp tall.
            Image(
                painterResource(R.drawable.hato_menu_title), contentDescription = "Хато",
                modifier = Modifier.weight(1f).aspectRatio(4f),
                contentScale = ContentScale.Fit,
            )
            // The width is set before the padding, so the buttons get 236dp. The column scrolls so
            // the lower buttons stay reachable when the screen is short.
            Column(
                Modifier.width(260.dp).padding(start = 24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only "Играть" is the primary button; every entry takes the column's full width.
                MenuButton("Играть", onPlay, primary = true, modifier = Modifier.fillMaxWidth())
                MenuButton("Обучение", onTutorial, modifier = Modifier.fillMaxWidth())
                MenuButton("Онлайн", onOnline, modifier = Modifier.fillMaxWidth())
                MenuButton("Достижения", onAchievements, modifier = Modifier.fillMaxWidth())
                MenuButton("Правила", onRules, modifier = Modifier.fillMaxWidth())
                MenuButton("Об игре", onAbout, modifier = Modifier.fillMaxWidth())
                // SpaceBetween pushes the settings and exit buttons to opposite edges.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    IconMenuButton("Настройки", R.drawable.ic_settings, onSettings)
                    IconMenuButton("Выход", R.drawable.ic_exit, onExit)
                }
            }
        }
    }
}

@Composable
fun DifficultyScreen(padding: PaddingValues, onChoose: (BotDifficulty) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(padding).padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Сложность ботов", style = MaterialTheme.typography.headlineSmall)
        // One card per BotDifficulty constant, in declaration order; a tap anywhere on the card
        // chooses that difficulty.
        BotDifficulty.entries.forEach { difficulty ->
            Card(Modifier.fillMaxWidth().clickable { onChoose(difficulty) }) {
                Column(Modifier.padding(16.dp)) {
                    Text(difficulty.title, style = MaterialTheme.typography.titleMedium)
                    Text(difficulty.description, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** The rules or the about page: titled sections, each with its cards drawn by HatoCardFace. */
@Composable
fun AboutScreen(padding: PaddingValues, title: String, sections: List<AboutGameSection>) {
    Column(
        Modifier.fillMaxSize().padding(padding).padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        sections.forEach { section ->
            Text(section.title, style = MaterialTheme.typography.titleMedium)
            Text(section.body, style = MaterialTheme.typography.bodyMedium)
            section.cardGroups.forEach { group ->
                Text(group.caption, style = MaterialTheme.typography.labelLarge)
                // The row does not scroll sideways, so every group must fit: five 48dp faces with
                // 6dp gaps take 264dp.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    group.cards.forEach { HatoCardFace(it, Modifier.width(48.dp)) }
                }
            }
        }
    }
}

/**
 * single throws if an id matches no card or more than one, so a mistyped id fails as soon as this
 * file's top-level values are initialized.
 */
private fun cards(vararg ids: String) = ids.map { id -> HatoDeck.cards.single { it.id == id } }

/**
 * Five sections for the rules page. Only "Колода" and "Яги" carry card groups; the others pass
 * just a title and a body.
 */
val rulesSections = listOf(
    AboutGameSection(
        "Колода",
        "48 карт: 12 семей по четыре карты, у каждой семьи своё растение. Карта стоит 20, 10, " +
            "5 или 0 очков, во всей колоде 250 очков.",
        listOf(AboutCardGroup("Семья сосны", cards("1-1", "1-2", "1-3", "1-4"))),
    ),
    AboutGameSection(
        "Раздача",
        "Первым ходит тот, чья открытая карта из младшей семьи. Каждому игроку сдают четыре " +
            "карты, на стол кладут восемь. Если вся семья легла на стол или в одну руку, карты " +
            "пересдают. Когда за столом больше пяти игроков, каждый по очереди решает, играть ли " +
            "кон, пока не останется пятеро. Кто пропускает кон с двадцаткой, получает по 4 " +
            "бубышки от каждого играющего.",
    ),
    AboutGameSection(
        "Ход",
        "Игрок кладёт карту с руки. Карту той же семьи со стола он забирает вместе со своей; " +
            "из двух таких карт выбирает одну (две пустышки забираются сами), три забирает все. " +
            "Затем он открывает верхнюю карту колоды и играет её так же.",
    ),
    AboutGameSection(
        "Яги",
        "Комбинации из взятых карт. Чой-яги, Пуй-яги и Пи-яги — вся семья ириса, клёна или ивы; " +
            "три комплекта полосок. За яги каждый соперник платит владельцу 20 или 30 очков. " +
            "Тон-той яги — вся семья павловнии: каждый соперник отдаёт 4 бубышки. Огван (пять " +
            "двадцаток), Годори (три птицы) и Ёнджом-яги (десять пустышек) приносят бубышки от " +
            "каждого соперника.",
        listOf(
            AboutCardGroup("Чой-яги", cards("4-1", "4-2", "4-3", "4-4")),
            AboutCardGroup("Красные полоски с надписями", cards("1-2", "2-2", "3-2")),
            AboutCardGroup("Годори", cards("2-1", "5-1", "8-2")),
        ),
    ),
    AboutGameSection(
        "Расчёт",
        "Норма — 50 очков. Очки сверх нормы или недобор вместе с платежами за яги переводятся в " +
            "бубышки: 5 очков — одна бубышка. Сколько одни отдали, столько другие получили. Кто " +
            "ушёл в минус, может один раз пополниться на 20 бубышек.",
    ),
)

/**
 * The version name comes from BuildConfig and is built into the text once, when these values are
 * initialized.
 */
val aboutSections = listOf(
    AboutGameSection(
        "Хато",
        "Карточная игра на 5–8 игроков: партии с ботами трёх уровней, обучение, онлайн-комнаты и " +
            "достижения. Версия ${BuildConfig.VERSION_NAME}.",
        listOf(AboutCardGroup("Двадцатки", cards("1-1", "3-1", "8-1", "11-1", "12-1"))),
    ),
)
